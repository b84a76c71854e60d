/*
 * Lists the stops whose name matches a stop name inside a bounding box passed in by the launching
 * intent, and can narrow them to routes that also reach a chosen destination. loadStops fills the
 * shared stops field and showStops renders it, so showStops relies on loadStops having run first.
 * In online regions the stops come from RouteFetcher over the network and no destination filtering
 * is done. Offline, filterStops queries the local StopDatabase. Choosing a destination in
 * StopPickerActivity comes back through onActivityResult, which updates lon, lat and destination
 * and restarts loading.
 */
package com.weltevio.bustracker.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.weltevio.bustracker.ViewIds;
import com.weltevio.bustracker.LayoutRes;
import com.weltevio.bustracker.MenuRes;
import com.weltevio.bustracker.StringRes;
import com.weltevio.bustracker.activities.base.LoaderActivity;
import com.weltevio.bustracker.helpers.FavoriteRepository;
import com.weltevio.bustracker.helpers.LocaleUtils;
import com.weltevio.bustracker.helpers.LocationTracker;
import com.weltevio.bustracker.helpers.RouteFetcher;
import com.weltevio.bustracker.helpers.StopDatabase;
import com.weltevio.bustracker.models.BusStop;
import com.weltevio.bustracker.models.Estimation;
import com.weltevio.bustracker.util.Logs;
import com.weltevio.bustracker.widgets.EmptyView;
import com.weltevio.bustracker.widgets.EmptyViewState;
import com.weltevio.bustracker.widgets.ListStyle;
import com.weltevio.bustracker.widgets.StopListView;

import java.util.ArrayList;
import java.util.List;

public class PassbyActivity extends LoaderActivity {

    /**
     * When the extras are missing, onCreate leaves the mins at 999 and the maxes at -999, so the
     * box is inverted (min greater than max).
     */
    private double minLon, minLat, maxLon, maxLat; // bounding box
    /**
     * Location of the chosen destination, or -1 when there is none. filterStops builds its
     * destination search box around it, and the destination picker is opened with it.
     */
    private double lon, lat;
    private String stopName, destination;
    private FrameLayout frameLayout;
    private EmptyView emptyView;
    /**
     * Set by loadStops and read by showStops and addAllToFavorites. After a failed load it is an
     * empty list rather than null.
     */
    private List<Estimation> stops;
    private StopListView stopListView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenName("Passby");
        Intent intent = getIntent();
        stopName = intent.getStringExtra("stopName");
        minLon = intent.getDoubleExtra("minLon", 999.);
        minLat = intent.getDoubleExtra("minLat", 999.);
        maxLon = intent.getDoubleExtra("maxLon", -999.);
        maxLat = intent.getDoubleExtra("maxLat", -999.);
        lon = intent.getDoubleExtra("lon",-1.);
        lat = intent.getDoubleExtra("lat", -1.);
        destination = intent.getStringExtra("destination");
        setContentView(LayoutRes.activity_passby);
        setActionBarTitle(stopName);
        // A subtitle is only set when a destination was passed in, so without one the action bar
        // shows just the stop name.
        if (destination != null) {
            setActionBarSubtitle((LocaleUtils.isChinese() ? "到 " : "To ") + destination);
        }
        frameLayout = findViewById(ViewIds.frame_layout);
        emptyView = findViewById(ViewIds.empty_view);
        // Hidden until showStops finds no stops to display.
        emptyView.setVisibility(View.GONE);
        emptyView.configure(EmptyViewState.Compass, StringRes.passby_emtpy_title, StringRes.passby_emtpy_summary);
        setLoadOptions(true, true, false, false);
        startLoading();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.passby, menu);
        // The destination item is hidden in online regions because the online path in loadStops
        // never filters by destination.
        if (LocaleUtils.isOnlineRegion()) {
            menu.findItem(ViewIds.menu_passby_destination).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override protected void loadStops() {
        StopDatabase db = StopDatabase.getInstance();
        // The SQLite handle is also needed on the online path, for StopDao.prepare and
        // toEstimation. The finally block closes it whether or not loading succeeds.
        SQLiteDatabase sqlDb = db.openDatabase(this);
        try {
            List<BusStop> filtered;
            if (LocaleUtils.isOnlineRegion()) {
                filtered = fetchStops(minLon, minLat, maxLon, maxLat);
            } else {
                filtered = filterStops(db, sqlDb, minLon, minLat, maxLon, maxLat);
            }
            StopDao.prepare(sqlDb, filtered);
            stops = new ArrayList<>();
            for (BusStop stop: filtered) {
                Estimation estimation = StopDao.toEstimation(sqlDb, stop);
                stops.add(estimation);
            }
        } catch (Exception e) {
            Logs.log(e.toString());
            stops = new ArrayList<>();
        } finally {
            sqlDb.close();
        }
    }

    @Override protected void onPrepareData() {
    }

    @Override protected void showStops() {
        try {
            // A new list view is built on every call, so after a reload the earlier view is
            // discarded by removeAllViews.
            stopListView = new StopListView(this);
            stopListView.setData(0, ListStyle.Passby, stops);
            frameLayout.removeAllViews();
            // With no stops, only the empty view is shown. Otherwise only the frame holding the
            // list is shown, filling its parent.
            if (stops.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                frameLayout.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                frameLayout.setVisibility(View.VISIBLE);
                frameLayout.addView(stopListView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } catch (Exception e) {
            Logs.log(e.toString());
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == ViewIds.menu_passby_sort) {
            // Sorting is ignored until showStops has created the list view.
            if (stopListView != null) {
                stopListView.toggleSort();
            }
        } else if (itemId == ViewIds.menu_passby_addall) {
            AddAllDialogFragment addAllDialogFragment = AddAllDialogFragment.newInstance(stopName, destination);
            addAllDialogFragment.show(getSupportFragmentManager(), "addall_dialog_fragment");
        } else if (itemId == ViewIds.menu_passby_destination) {
            // The picker is opened with the current destination's name and location. Its result
            // arrives in onActivityResult under request code 0.
            Intent intent = new Intent(this, StopPickerActivity.class);
            intent.putExtra("purpose", LocaleUtils.isChinese() ? "目的站牌" : "destination");
            intent.putExtra("lon", lon);
            intent.putExtra("lat", lat);
            intent.putExtra("stopName", destination);
            startActivityForResult(intent, 0);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // A reset clears the destination and the subtitle. Both branches restart loading so
            // that the list is filtered again.
            if (data.getBooleanExtra("reset", false)) {
                lon = -1.;
                lat = -1.;
                destination = null;
                setActionBarSubtitle(null);
            } else {
                lon = data.getDoubleExtra("lon", -1.);
                lat = data.getDoubleExtra("lat", -1.);
                destination = data.getStringExtra("stopName");
                if (destination != null) {
                    setActionBarSubtitle((LocaleUtils.isChinese() ? "到 " : "To ") + destination);
                }
            }
            startLoading();
        }
    }

    /**
     * Returns the source stops unchanged when there is no destination. Otherwise it pairs each
     * source stop with destination-named stops on the same route and keeps, per route, the source
     * stop nearest the destination. Example: on route 5, source A is 3 stops away and B is 1 away;
     * both become candidates, bestStops ends at B, and only B is returned.
     */
    private List<BusStop> filterStops(StopDatabase db, SQLiteDatabase sqlDb, double minLon, double minLat, double maxLon, double maxLat) {
        List<BusStop> source, dest, combined;
        source = db.findStops(sqlDb, stopName, minLon, minLat, maxLon, maxLat);
        if (destination != null) {
            // The destination search box is a square of half-side z around lon and lat.
            double z = LocationTracker.searchRadius(lon, lat);
            dest = db.findStops(sqlDb, destination, lon - z, lat - z, lon + z, lat + z);
            // per route, keep the boarding stop with the smallest distance to the destination
            List<BusStop> candidates = new ArrayList<>();
            SparseArray<BusStop> bestStops = new SparseArray<>();
            for (BusStop src: source) {
                for (BusStop ds: dest) {
                    if (src.routeId == ds.routeId) {
                        // Only a non-negative distance counts as a match. The first such match for
                        // a source stop sets its distance, and the break ends the inner loop for
                        // that stop.
                        int delta = db.stopDistance(db.loadRouteStops(sqlDb, src.routeId, true), src.sequence, ds.sequence);
                        if (delta >= 0) {
                            src.distance = delta;
                            BusStop best = bestStops.get(src.routeId);
                            if (best == null) {
                                bestStops.put(src.routeId, src);
                                candidates.add(src);
                            } else if (delta < best.distance) {
                                candidates.add(src);
                                bestStops.put(src.routeId, src);
                            }
                            break;
                        }
                    }
                }
            }
            // A route can add several candidates as better stops replace earlier ones, so only the
            // candidate that is still the route's best, checked by reference, is kept.
            combined = new ArrayList<>();
            for (BusStop candidate: candidates) {
                BusStop best = bestStops.get(candidate.routeId);
                if (best != null && best == candidate) {
                    combined.add(candidate);
                }
            }
        } else {
            combined = source;
        }
        return combined;
    }

    // retries until stops are fetched or the loader stops running
    private List<BusStop> fetchStops(double minLon, double minLat, double maxLon, double maxLat) {
        // Each failed attempt waits one second before retrying. If isRunning turns false before
        // any success, the method returns null.
        List<BusStop> stops = null;
        RouteFetcher fetcher = new RouteFetcher();
        while (stops == null && isRunning()) {
            try {
                stops = fetcher.queryStops(stopName, minLon, minLat, maxLon, maxLat);
            } catch (Exception e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // ignore
                }
            }
        }
        return stops;
    }

    /**
     * Does nothing before stops are loaded. Otherwise it stores each estimation's stop under the
     * given group and shows a confirmation toast.
     */
    private void addAllToFavorites(String group) {
        if (stops != null) {
            FavoriteRepository favoriteRepository = new FavoriteRepository(this);
            List<BusStop> busStops = new ArrayList<>();
            for (Estimation estimation: stops) {
                busStops.add(estimation.getStop());
            }
            favoriteRepository.addAll(group, busStops);
            Logs.toast(this, StringRes.favorites_toast_added);
        }
    }
}
