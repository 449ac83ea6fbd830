/*
 * Lists the app's saved servers in sorted order and returns the one the user taps to the calling
 * activity. The sorted list backs both the adapter and the position lookup in onItemClick, so
 * positions line up. A tap returns the chosen Server under SERVER_SELECTED with RESULT_OK; going
 * back leaves the default cancelled result.
 */
package info.obvobex.startrackwebservices;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import info.obvobex.startrackwebservices.adapters.ServersListAdapter;
import info.obvobex.startrackwebservices.app.StartrackApp;
import info.obvobex.startrackwebservices.models.Server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ServersActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ArrayList<Server> serverArrayList;
    public static final String SERVER_SELECTED = "server_selected";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers);

        StartrackApp app = (StartrackApp) getApplication();
        ListView listView = findViewById(R.id.lstServers);

        Collection<Server> serversCollection = app.getSavedServers().values();
        serverArrayList = new ArrayList<>(serversCollection.size());
        for (Server server : serversCollection) {
            serverArrayList.add(server);
        }
        // Uses Server's natural ordering.
        Collections.sort(serverArrayList);

        ServersListAdapter listAdapter = new ServersListAdapter(this, serverArrayList, this);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Replaces the exit animation for back navigation; it follows super.onBackPressed(), which
        // starts finishing the activity.
        overridePendingTransition(android.R.anim.fade_in, R.anim.hide_slide_down);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent resultIntent = new Intent();
        resultIntent.putExtra(SERVER_SELECTED, serverArrayList.get(position));
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
