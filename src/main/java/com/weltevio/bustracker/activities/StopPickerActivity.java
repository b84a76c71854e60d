/*
 * Lets the user choose a stop by name, starting from recently used names and narrowing them with a
 * database search as the text changes. Names without a known position carry 9999 as both
 * coordinates. Picking one looks up stops of that name and either returns the single match,
 * returns the bare name, or lists the matches and computes their distances in background tasks. A
 * chosen stop goes back to the caller as lon, lat and stopName extras and is added to the recent
 * stops. filteredStops is the list that onItemClick indexes by position.
 */
package com.weltevio.bustracker.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.helpers.LocationTracker;
import com.weltevio.bustracker.helpers.RecentStops;
import com.weltevio.bustracker.helpers.StopDatabase;
import com.weltevio.bustracker.helpers.ThemeHelper;
import com.weltevio.bustracker.models.NearbyStop;
import com.weltevio.bustracker.widgets.EnhancedEditText;
import com.weltevio.bustracker.widgets.SearchListener;

import java.util.ArrayList;
import java.util.List;

public class StopPickerActivity extends BaseActivity implements AdapterView.OnItemClickListener, SearchListener {

    StopAdapter adapter;
    EnhancedEditText searchEdit;

    List<NearbyStop> allStops;
    List<NearbyStop> filteredStops;

    RecentStops recentStops;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String purpose = getIntent().getStringExtra("purpose");
        // The purpose extra is substituted into the title string's format placeholder.
        String title = String.format(getResources().getString(R.string.stoppicker_title), purpose);

        setContentView(R.layout.activity_stoppicker);
        setTitleText(title);

        ThemeHelper t = new ThemeHelper(this);
        View top = findViewById(R.id.id_top);
        top.setBackgroundColor(t.getThemeColor());

        recentStops = new RecentStops(this);
        // Recent names become placeholder stops with no position or distance.
        allStops = toStopInfos(recentStops.getStopNames());
        filteredStops = null;

        adapter = new StopAdapter(this);

        ListView lv = (ListView) findViewById(R.id.list_view);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        searchEdit = (EnhancedEditText) findViewById(R.id.edit_stop);
        searchEdit.setListener(this);

        String stopName = getIntent().getStringExtra("stopName");
        // With a preset name, filteredStops stays null here and is set only once
        // onSearchTextChanged runs; otherwise the full recent list is used.
        if (stopName != null) {
            searchEdit.setText(stopName);
        } else {
            filteredStops = allStops;
        }

        findViewById(R.id.layout_reset).setOnClickListener(new ResetClickListener(this));
    }


    @Override
    public void onSearchTextChanged(String text) {


        if (adapter != null) {
            StopDatabase db = StopDatabase.getInstance();
            SQLiteDatabase dbConn = db.openDatabase(this);
            try {
                // An empty search result falls back to the recent list. The connection is closed
                // even if the search throws, and the list refresh is posted with runOnUiThread so
                // it runs on the UI thread.
                List<String> stopNames = db.searchStopNames(dbConn, text);

                if (stopNames.size() == 0) {
                    filteredStops = allStops;
                } else {
                    filteredStops = toStopInfos(stopNames);
                }
            } finally {
                dbConn.close();
            }

            runOnUiThread(new RefreshStopsRunnable(this));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StopDatabase db = StopDatabase.getInstance();
        SQLiteDatabase dbConn = db.openDatabase(this);

        try {
            NearbyStop stop = filteredStops.get(position);

            String name = stop.name;

            // 9999 coordinates mark a stop name without a located stop
            if (!(stop.longitude < 180 && stop.latitude < 90)) {
                // A stop counts as located only if its longitude is below 180 and its latitude
                // below 90; 9999 fails both. Zero matches return the name with 9999 coordinates.
                // One match is returned directly. Several matches replace the list, and each gets
                // a StopDistanceTask.
                List<NearbyStop> stops = LocationTracker.toNearbyStops(db.findStopsByName(dbConn, name));
                if (stops.size() == 0) {
                    stop = new NearbyStop();
                    stop.name = name;
                    stop.longitude = 9999;
                    stop.latitude = 9999;
                    returnStop(stop);

                } else if (stops.size() == 1) {
                    returnStop(stops.get(0));

                } else {
                    // The list now holds located stops, so the next click on one of them takes the
                    // returnStop branch.
                    filteredStops = stops;
                    adapter.notifyDataSetChanged();
                    searchEdit.setMuteText(name);

                    for (NearbyStop item : stops) {
                        new StopDistanceTask(this, item).execute();
                    }
                }
            } else {
                // user selects a stop to return
                returnStop(stop);
            }
        } finally {
            dbConn.close();
        }
    }

    /**
     * The 9999 coordinates mark each entry as a name only, and a null distance means none has been
     * computed.
     */
    private List<NearbyStop> toStopInfos(List<String> stopNames) {
        List<NearbyStop> stops = new ArrayList<>();
        for (String name : stopNames) {
            NearbyStop stop = new NearbyStop();
            stop.name = name;
            stop.longitude = 9999;
            stop.latitude = 9999;
            stop.distance = null;
            stops.add(stop);
        }

        return stops;
    }

    private void returnStop(NearbyStop stop) {
        Intent intent = new Intent();
        intent.putExtra("lon", stop.longitude);
        intent.putExtra("lat", stop.latitude);
        intent.putExtra("stopName", stop.name);

        // The name is added to the recent stops even when the result has no position, and the 9999
        // coordinates are passed through unchanged in the extras.
        recentStops.addStopName(stop.name);

        setResult(RESULT_OK, intent);
        finish();
    }
}
