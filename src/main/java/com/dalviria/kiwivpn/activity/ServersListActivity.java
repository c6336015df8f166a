/*
 * Lists the servers that the caller passed under the "arraylist" extra, one row each through
 * ServerListAdapter. A tap sends the chosen server to QuickConnectionActivity with both connection
 * flags set, then closes the list so Back does not come back to it.
 */
package com.dalviria.kiwivpn.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.dalviria.kiwivpn.adapter.ServerListAdapter;
import com.dalviria.kiwivpn.model.MYServer;

import java.util.ArrayList;

/**
 * The servers handed over under "arraylist", one row each; tapping a row opens the connection
 * screen with that server.
 */
public class ServersListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is a serialized ArrayList, so each row holds its own copy of MYServer, not the
        // caller's objects.
        ArrayList<MYServer> servers = (ArrayList<MYServer>) getIntent().getSerializableExtra("arraylist");
        ListView listView = new ListView(this);
        listView.setAdapter(new ServerListAdapter(this, servers));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, QuickConnectionActivity.class);
            // The position indexes the same list the adapter was given, so a row and the server it
            // sends match.
            intent.putExtra(MYServer.class.getCanonicalName(), servers.get(position));
            intent.putExtra("fastConnection", true);
            intent.putExtra("autoConnection", true);
            startActivity(intent);
            // Finishing here leaves only the connection screen on the back stack.
            finish();
        });
        setContentView(listView);
    }
}
