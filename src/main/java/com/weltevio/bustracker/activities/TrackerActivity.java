/*
 * Shows the bus trackers saved in TrackerStore as a list, wrapping each BusTracker in a
 * TrackerWidget that the TrackerAdapter displays and receives item clicks for. All trackers share
 * one Handler created in onCreate on the UI thread. Trackers run only while the activity is in the
 * foreground: onResume starts each one and onPause stops each one. refreshTrackers stops the
 * current widgets and rebuilds the whole list from the store.
 */
package com.weltevio.bustracker.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.weltevio.bustracker.LayoutRes;
import com.weltevio.bustracker.MenuRes;
import com.weltevio.bustracker.StringRes;
import com.weltevio.bustracker.ViewIds;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.helpers.ThemeHelper;
import com.weltevio.bustracker.helpers.TrackerStore;
import com.weltevio.bustracker.tracker.BusTracker;
import com.weltevio.bustracker.widgets.EmptyView;
import com.weltevio.bustracker.widgets.EmptyViewState;
import com.weltevio.bustracker.widgets.TrackerWidget;

import java.util.ArrayList;
import java.util.List;

public class TrackerActivity extends BaseActivity {
    /**
     * Package-visible and replaced with a new list on each refresh rather than cleared; the old
     * widgets are stopped first.
     */
    List<TrackerWidget> trackers;

    private EmptyView emptyView;
    private TrackerAdapter adapter;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keep-screen-on preference is read once here, so a later change to it applies only
        // when the activity is created again.
        ThemeHelper helper = new ThemeHelper(this);
        if (helper.isKeepScreenOn())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        trackScreen("Tracker");
        setContentView(LayoutRes.activity_tracker);
        setTitleRes(StringRes.tracker_title);

        emptyView = (EmptyView) findViewById(ViewIds.empty_view);
        // Configured up front but made visible only by refreshTrackers, and only when the store
        // returns no trackers.
        emptyView.setState(EmptyViewState.Compass,
                StringRes.tracker_emtpy_title,
                StringRes.tracker_emtpy_summary);
        // One Handler for every tracker; since it is created on the UI thread, work posted to it
        // runs there.
        handler = new Handler();
        trackers = new ArrayList<>();
        // The adapter must exist before refreshTrackers runs, because the refresh calls
        // notifyDataSetChanged on it.
        adapter = new TrackerAdapter(this);

        ListView listView = (ListView) findViewById(ViewIds.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);

        refreshTrackers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (TrackerWidget widget : trackers) {
            widget.getTracker().start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping each tracker on pause keeps them from running while the screen is hidden.
        for (TrackerWidget widget : trackers) {
            widget.getTracker().stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.tracker, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == ViewIds.menu_tracker_add) {
            TrackerAddDialog.newInstance().show(TrackerActivity.this.getSupportFragmentManager(), "tracker_dialog_fragment");
        } else if (itemId == ViewIds.menu_tracker_reorder) {
            ReorderDialog.newInstance().show(TrackerActivity.this.getSupportFragmentManager(), "reorder_dialog_fragment");
        }

        return super.onOptionsItemSelected(item);
    }

    final void refreshTrackers() {
        // Old trackers are stopped before the list is replaced; otherwise they would keep running
        // with no widget shown for them.
        for (TrackerWidget widget : trackers) {
            widget.getTracker().stop();
            widget.refresh();
        }

        trackers = new ArrayList<>();
        for (BusTracker bt : new TrackerStore(this).getTrackers()) {
            // Each tracker gets the shared handler before its widget is built and before start is
            // called below.
            bt.setHandler(handler);
            TrackerWidget widget = new TrackerWidget(TrackerActivity.this, bt);
            trackers.add(widget);
        }
        // The adapter is notified once the whole list is rebuilt, before any tracker starts.
        adapter.notifyDataSetChanged();

        for (TrackerWidget widget : trackers) {
            widget.getTracker().start();
        }

        // An empty store gives size 0, so the empty view becomes VISIBLE; one or more trackers
        // hide it.
        emptyView.setVisibility(trackers.size() > 0 ? View.GONE : View.VISIBLE);
    }
}
