/*
 * Posts the app's name and package to a remote endpoint while a blocking progress dialog is shown.
 * When the reply reports a success status and has entries, it lists them in a three-column grid
 * whose tiles open each entry's link. addNativeAds inserts placeholder items at fixed intervals,
 * and the adapter decides from the position alone whether a slot is a full-width ad slot or an
 * entry tile. An error, a JSON failure, a non-success status or an empty list instead fills the
 * adView layout through ADHelper.showAdMobNative. The request queue created in getAppList is
 * stopped in onDestroy.
 */
package com.dalviria.kiwivpn.ads;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalviria.kiwivpn.ADHelper;
import com.dalviria.kiwivpn.R;
import com.dalviria.kiwivpn.activity.StartVpnActivity;
import com.dalviria.kiwivpn.bounceview.BounceView;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreAppActivity extends AppCompatActivity {
    private TextView txtNote;
    /**
     * Spacing between ad slots in the grid; addNativeAds and getItemViewType must both use it so
     * that placeholders land exactly where ad types are reported.
     */
    private int ITEMS_PER_AD = 700;
    /**
     * Mixed list shared with the adapter: LinearLayout placeholders at ad indexes and
     * ADModel.Content entries everywhere else.
     */
    private List<Object> recyclerViewItems =  new ArrayList<>();
    private ADModel adsItem = new ADModel();
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more_app);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // Tapping anywhere on the toolbar, not only its navigation icon, closes the screen.
        toolbar.setOnClickListener(v -> finish());
        toolbar.setNavigationOnClickListener(v -> finish());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        txtNote = findViewById(R.id.txtNote);
        txtNote.setVisibility(View.GONE);
        txtNote.bringToFront();
        txtNote.beginBatchEdit();
        txtNote.setText("There is no ads for you...!");

        AppCompatButton btnYes = findViewById(R.id.btnYes);
        BounceView.addAnimTo(btnYes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finishAffinity closes this activity and the activities below it in the same
                // task.
                finishAffinity();
            }
        });

        AppCompatButton btnNo = findViewById(R.id.btnNo);
        BounceView.addAnimTo(btnNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // StartVpnActivity is started before the other activities in the task are
                // finished, so the user lands on it.
                Intent intent = new Intent(MoreAppActivity.this, StartVpnActivity.class);
                startActivity(intent);
                finishAffinity();
            }
        });

        getAppList();
    }


    /**
     * The loop bound is rechecked after each insert, and each insert grows the list by one. With
     * 1500 entries, placeholders go in at 0, 700 and 1400, after which i is 2100 and exceeds the
     * size of 1503. With 10 entries, only index 0 gets one.
     */
    private void addNativeAds() {

        for (int i = 0; i <= recyclerViewItems.size(); i += ITEMS_PER_AD) {
            final LinearLayout adLayout = new LinearLayout(this);
            // The placeholder only reserves the index; binding works on the holder's own layout
            // and never reads this object.
            recyclerViewItems.add(i, adLayout);
        }
    }

    /**
     * Renders the shared list, using position to choose between the ad container layout and the
     * app tile layout.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int MENU_ITEM_VIEW_TYPE = 0;
        private static final int BANNER_AD_VIEW_TYPE = 1;
        private static final int NO_AD_VIEW_TYPE = 2;

        /**
         * This is the same list instance the activity filled, not a separate list.
         */
        private final List<Object> recyclerViewItems;


        private RecyclerViewAdapter(List<Object> recyclerViewItems) {
            this.recyclerViewItems = recyclerViewItems;
        }


        @Override
        public int getItemCount() {
            return recyclerViewItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is always the no-ad type, and other multiples of ITEMS_PER_AD are
            // banners. Every other position must hold an ADModel.Content, because binding casts it
            // to that type.
            if (position == 0)
                return NO_AD_VIEW_TYPE;
            else if (position % ITEMS_PER_AD == 0)
                return BANNER_AD_VIEW_TYPE;
            else
                return MENU_ITEM_VIEW_TYPE;

        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Both ad types share the ad_container layout; only the banner type gets an ad loaded
            // into it when bound.
            if(viewType == BANNER_AD_VIEW_TYPE || viewType == NO_AD_VIEW_TYPE) {
                return new AdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_container, parent, false));
            }
            else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_app, parent, false);
                return new MenuItemViewHolder(view);
            }
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // The no-ad type has no case here, so its container stays as inflated.
            switch(getItemViewType(position)) {
                case BANNER_AD_VIEW_TYPE:
                    final MoreAppActivity.RecyclerViewAdapter.AdViewHolder adHolder = (MoreAppActivity.RecyclerViewAdapter.AdViewHolder) holder;

                    // A banner is requested only when the container is still empty, so a recycled
                    // holder that already shows a banner keeps it instead of loading another.
                    if(adHolder.adViewLayout.getChildAt(0) == null) {
                        ADHelper.showAdMobBanner(MoreAppActivity.this, adHolder.adViewLayout);
                    }

                    break;

                case MENU_ITEM_VIEW_TYPE:
                    final MoreAppActivity.RecyclerViewAdapter.MenuItemViewHolder menuItemHolder = (MoreAppActivity.RecyclerViewAdapter.MenuItemViewHolder) holder;

                    final ADModel.Content adsItem  = (ADModel.Content) recyclerViewItems.get(position);

                    // Every entry shows the same fixed four-star rating; the response carries no
                    // rating.
                    menuItemHolder.ratingBar.setRating(4f);

                    menuItemHolder.txtAppName.setText(adsItem.app_name);

                    menuItemHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openApp(adsItem.app_link);
                        }
                    });

                    // Spaces are escaped so icon URLs that contain them still load. A null app_icon
                    // loads nothing and shows the placeholder. Any exception here is dropped so the
                    // rest of the row still binds.
                    try {
                        Picasso.get().load(adsItem.app_icon == null ? null : adsItem.app_icon.replace(" ", "%20")).placeholder(R.drawable.logo).error(R.drawable.logo).into(menuItemHolder.imageViewIcon);
                    }catch (Exception e)
                    {

                    }

                    // The blink animation is restarted on every bind, including when a holder is
                    // recycled.
                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.blink);
                    menuItemHolder.imageViewIcon.startAnimation(anim);

                    break;
            }

        }


        /**
         * Holds the container that ADHelper fills with a banner.
         */
        private class AdViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout adViewLayout;

            AdViewHolder(View view) {
                super(view);
                adViewLayout = view.findViewById(R.id.adViewLayout);
            }
        }



        /**
         * Caches the tile's views and sizes its icons from the screen width once per holder.
         */
        private class MenuItemViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout linearLayout;
            private TextView txtAppName;
            private TextView btnDownload;
            private TextView txtAd;
            private TextView txtDownload;
            private RatingBar ratingBar;
            private ImageView imageViewIcon;
            private ImageView imageViewPlaystore;

            MenuItemViewHolder(View view) {
                super(view);

                linearLayout = view.findViewById(R.id.linearLayout);
                btnDownload = view.findViewById(R.id.btnDownload);
                ratingBar = view.findViewById(R.id.ratingBar);

                txtAppName = view.findViewById(R.id.txtAppName);

                txtAppName.setMinLines(2);
                txtAppName.setMaxLines(2);
                // setSingleLine runs after the two-line limits, so names end up on one line and
                // are cut with an ellipsis at the end.
                txtAppName.setSingleLine(true);
                txtAppName.setSelected(true);
                txtAppName.setEllipsize(TextUtils.TruncateAt.END);


                txtAd = view.findViewById(R.id.txtAd);


                imageViewIcon = view.findViewById(R.id.imageViewIcon);
                // The icon is square at a fifth of the screen width, so 1080 px gives 216 px. The
                // Play Store badge below uses a twentieth, giving 54 px.
                imageViewIcon.getLayoutParams().width= getResources().getDisplayMetrics().widthPixels/5;
                imageViewIcon.getLayoutParams().height= getResources().getDisplayMetrics().widthPixels/5;

                imageViewPlaystore = view.findViewById(R.id.imageViewPlaystore);
                imageViewPlaystore.getLayoutParams().width= getResources().getDisplayMetrics().widthPixels/20;
                imageViewPlaystore.getLayoutParams().height= getResources().getDisplayMetrics().widthPixels/20;
            }
        }

    }

    /**
     * Back does nothing, so the screen is left only through the Yes or No buttons or the toolbar.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Hands the link to whatever app handles ACTION_VIEW; a failure, such as no app able to handle
     * it, is only printed.
     */
    private void openApp(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getAppList()
    {
        // The full-screen translucent, non-cancelable dialog blocks input until either listener
        // dismisses it.
        final Dialog progressDialog = new Dialog(MoreAppActivity.this,android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(false);

        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }


        progressDialog.show();


        // A POST whose form fields come from getParams; the reply is parsed twice, first as a
        // JSONObject for the status and then by Gson.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://apps.example/android/api/getAppList", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is dismissed before parsing, so every outcome below leaves the screen
                // usable.
                progressDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // A missing status key throws a JSONException and takes the fallback branch;
                    // lowercasing makes the comparison ignore case.
                    String status = jsonObject.getString("status").toLowerCase();

                    if (status.equals("success")) {
                        final Gson gson = new Gson();
                        // Gson maps the reply's top-level status and content fields onto ADModel
                        // by field name.
                        adsItem = gson.fromJson(response, ADModel.class);

                        if(adsItem != null && adsItem.content.size() > 0)
                        {
                            txtNote.setVisibility(View.GONE);
                            recyclerViewItems.addAll(adsItem.content);

                            // Placeholders are inserted after the entries are added, so their
                            // indexes count entries plus any earlier placeholders.
                            addNativeAds();

                            final RecyclerView recyclerView = findViewById(R.id.recycler_view);
                            recyclerView.setHasFixedSize(true);

                            final MoreAppActivity.RecyclerViewAdapter adapter = new MoreAppActivity.RecyclerViewAdapter(recyclerViewItems);
                            final GridLayoutManager layoutManager = new GridLayoutManager(MoreAppActivity.this, 3);
                            // Ad slots span all three columns, giving them a full row each, while
                            // entries take one column.
                            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {
                                    switch(adapter.getItemViewType(position)) {
                                        case MoreAppActivity.RecyclerViewAdapter.BANNER_AD_VIEW_TYPE:
                                            return 3;
                                        case RecyclerViewAdapter.MENU_ITEM_VIEW_TYPE:
                                            return 1;
                                        case RecyclerViewAdapter.NO_AD_VIEW_TYPE:
                                            return 3;
                                        default:
                                            // getItemViewType only returns the three types above,
                                            // so this branch isn't reached.
                                            return -1;
                                    }
                                }
                            });

                            recyclerView.setLayoutManager(layoutManager);
                            recyclerView.setAdapter(adapter);

                        }else
                        {
                            LinearLayout linearLayout = findViewById(R.id.adView);
                            ADHelper.showAdMobNative(MoreAppActivity.this,linearLayout);
                        }

                    } else {
                        LinearLayout linearLayout = findViewById(R.id.adView);
                        ADHelper.showAdMobNative(MoreAppActivity.this,linearLayout);
                    }
                } catch (JSONException e1) {
                    LinearLayout linearLayout = findViewById(R.id.adView);
                    ADHelper.showAdMobNative(MoreAppActivity.this,linearLayout);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                LinearLayout linearLayout = findViewById(R.id.adView);
                ADHelper.showAdMobNative(MoreAppActivity.this,linearLayout);
            }
        }){

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("app_name", getString(R.string.app_name));
                params.put("package_name",getPackageName());
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

        };

        // Uses Volley's default timeout, retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // A new queue is created on each call; the field holds the latest one, which onDestroy
        // stops.
        requestQueue = Volley.newRequestQueue(MoreAppActivity.this);
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue's threads live until it is stopped.
        requestQueue.stop();
    }

}
