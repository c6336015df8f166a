/*
 * Shows details of the connected server, read from static fields on ADHelper, with a native AdMob
 * ad at the bottom and a toolbar that closes the screen. The views are filled once in onCreate. If
 * ADHelper.connectedServer is null, they keep their layout defaults.
 */
package com.dalviria.kiwivpn.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalviria.kiwivpn.ADHelper;
import com.dalviria.kiwivpn.R;
import com.dalviria.kiwivpn.util.ConnectionQuality;

public class DetailsActivity extends AppCompatActivity {
    TextView txtServerIP;
    TextView txtServerSessions;
    TextView txtServerPing;
    TextView txtServerSpeed;
    TextView textHostName ;
    ImageView ivServerConnection ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        LinearLayout adContainer =  findViewById(R.id.adView);
        DisplayMetrics dis = getResources().getDisplayMetrics();
        // Reserves about one eleventh of the screen height for the ad, e.g. 1920 / 11 = 174 pixels
        // under integer division.
        adContainer.setMinimumHeight(dis.heightPixels / 11);
        adContainer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        ADHelper.showAdMobNative(this,adContainer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Tapping the toolbar or its up arrow finishes the activity.
        toolbar.setOnClickListener(view -> finish());
        toolbar.setNavigationOnClickListener(view -> finish());
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        txtServerSessions = findViewById(R.id.txtServerSessions);
        txtServerPing = findViewById(R.id.txtServerPing);
        txtServerSpeed = findViewById(R.id.txtServerSpeed);
        txtServerIP = findViewById(R.id.txtServerIP);
        ivServerConnection = findViewById(R.id.ivServerConnection);
        textHostName = findViewById(R.id.textHostName);
        TextView txtServerStatus = findViewById(R.id.txtServerStatus);

        if(ADHelper.connectedServer != null){
            // Concatenating with the empty string turns each value into text, so a null field
            // shows as "null" instead of throwing.
            txtServerIP.setText(""+ADHelper.serverIP);
            textHostName.setText(""+ADHelper.textHostName);
            txtServerSpeed.setText(""+ADHelper.serverSpeed);
            txtServerSessions.setText(""+ADHelper.serverSessions);
            txtServerPing.setText(""+ADHelper.serverPing);
            // ConnectionQuality turns the quality value into a drawable name, which is resolved to
            // a resource ID at runtime; an unknown name gives 0.
            ivServerConnection.setImageResource(getResources().getIdentifier(ConnectionQuality.getConnectIcon(ADHelper.quality),"drawable",getPackageName()));
            txtServerStatus.setText("Connected");


        }

    }



        @Override
    public void onBackPressed() {

        super.onBackPressed();
    }





}
