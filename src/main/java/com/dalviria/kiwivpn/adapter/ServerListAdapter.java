/*
 * Supplies one row per server to a list view, building each row fresh from the server at that
 * position. The quality icon is picked by resolving, at run time, a drawable whose name comes from
 * ConnectionQuality. The country label prefers a localized name, looked up by short code in a map
 * loaded once in the constructor, and falls back to the server's long country name.
 */
package com.dalviria.kiwivpn.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalviria.kiwivpn.R;
import com.dalviria.kiwivpn.model.MYServer;
import com.dalviria.kiwivpn.util.ConnectionQuality;
import com.dalviria.kiwivpn.util.CountriesNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServerListAdapter extends BaseAdapter{

    private LayoutInflater inflater;
    private List<MYServer> serverList = new ArrayList<>();
    private Context context;
    private Map<String, String> localeCountries;

    public ServerListAdapter(Context context, List<MYServer> listServer) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        // The list is kept by reference, so later changes the caller makes to it show up in the
        // next getCount and getView calls.
        this.serverList = listServer;
        localeCountries = CountriesNames.getCountries();
    }


    @Override
    public int getCount() {
        return serverList.size();
    }

    @Override
    public MYServer getItem(int position) {
        return serverList.get(position);
    }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // The recycled view argument is ignored and a new row is inflated on every call; passing
        // the parent with attachToRoot false gives the row the parent's layout params without
        // adding it.
        view = inflater.inflate(R.layout.activity_row_list_new, viewGroup, false);

        MYServer server = getItem(position);

        ImageView imgConnect = view.findViewById(R.id.imageConnect);
        TextView txtHostName = view.findViewById(R.id.textHostName);
        TextView txtIP = view.findViewById(R.id.textIP);
        TextView txtCity = view.findViewById(R.id.textCity);
        TextView txtCountry = view.findViewById(R.id.textCountry);
        Resources res = context.getResources();

        // getIdentifier returns 0 when no drawable has that name, and setImageResource(0) then
        // leaves the icon empty.
        int imageResource = res.getIdentifier(ConnectionQuality.getConnectIcon(server.getQuality()), "drawable", context.getPackageName());
        imgConnect.setImageResource(imageResource);

        txtHostName.setText(server.getHostName());
        txtIP.setText(server.getIp());
        txtCity.setText(server.getCity());

        // A short code found in the map, such as one mapped to a translated name, shows that name;
        // an unmapped or null code shows getCountryLong instead.
        txtCountry.setText(localeCountries.get(server.getCountryShort()) != null ? localeCountries.get(server.getCountryShort()) : server.getCountryLong());


        return view;
    }
}
