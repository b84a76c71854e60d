/*
 * Shows one bus route as tabs, one per path, each holding a StopListView of arrival estimations
 * for that path's stops. onCreate reads the route for the routeKey extra through StopDao and
 * starts loading. beginLoading creates an empty pendingTabs list, which it must do before
 * loadStops, because addTab appends to that list. loadStops fills it from the local database or,
 * in online mode, from RouteFetcher, and applyStops builds the list views, publishes the tabs and
 * scrolls to a requested stop. Menu actions open the route map or info page, or move each tab to
 * the stop nearest the user.
 */
package com.weltevio.bustracker.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltevio.bustracker.LayoutRes;
import com.weltevio.bustracker.MenuRes;
import com.weltevio.bustracker.StringRes;
import com.weltevio.bustracker.ViewIds;
import com.weltevio.bustracker.activities.base.LoadingActivity;
import com.weltevio.bustracker.helpers.LocaleUtils;
import com.weltevio.bustracker.helpers.LocationTracker;
import com.weltevio.bustracker.helpers.RouteFetcher;
import com.weltevio.bustracker.helpers.RouteNames;
import com.weltevio.bustracker.activities.StopDao;
import com.weltevio.bustracker.helpers.ThemeHelper;
import com.weltevio.bustracker.models.BusRoute;
import com.weltevio.bustracker.models.BusStop;
import com.weltevio.bustracker.models.Estimation;
import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.util.Logs;
import com.weltevio.bustracker.widgets.CounterView;
import com.weltevio.bustracker.widgets.ListStyle;
import com.weltevio.bustracker.widgets.StopListView;

import java.util.ArrayList;
import java.util.List;

public class RouteActivity extends LoadingActivity {
    /**
     * Null when location permission was missing at creation; every use checks for this.
     */
    private LocationTracker locationTracker;
    private PagerAdapter pagerAdapter;
    private ProgressBar progressBar;
    private TabLayout tabLayout;
    private Route route;
    /* package */ List<RouteTab> tabs;
    /**
     * Built up by loadStops and handed over to tabs in applyStops.
     */
    private List<RouteTab> pendingTabs;

    /* package */ Estimation firstStop;
    /* package */ TextView counterText;
    /* package */ CounterView counterView;
    /* package */ ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenName("Route");

        setContentView(LayoutRes.activity_route);
        setTitleRes(StringRes.route_title);

        ThemeHelper theme = new ThemeHelper(this);

        // Setup location tracker
        if (Logs.hasLocationPermission(this)) {
            locationTracker = new LocationTracker(this, false);
        }

        // Setup layouts
        this.counterText = (TextView) findViewById(ViewIds.text_counter);
        counterText.setBackgroundColor(theme.getPrimaryColor());
        this.counterView = (CounterView) findViewById(ViewIds.counter_view);
        this.tabLayout = (TabLayout) findViewById(ViewIds.tabs);
        tabLayout.setBackgroundColor(theme.getPrimaryColor());
        tabLayout.setVisibility(View.GONE);
        this.viewPager = (ViewPager) findViewById(ViewIds.view_pager);
        this.pagerAdapter = new RoutePagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setVisibility(View.GONE);
        this.progressBar = (ProgressBar) findViewById(ViewIds.progress_bar);
        progressBar.setVisibility(View.GONE);
        View separator = findViewById(ViewIds.separator);
        if (separator != null) {
            separator.setBackgroundColor(theme.getPrimaryColor());
        }

        // Load route from database and invalidate previous stop
        StopDao stopDao = StopDao.getInstance();
        SQLiteDatabase db = stopDao.openDatabase(this);
        try {
            // A missing extra gives -1; route then stays null, and the menu actions are ignored.
            int routeKey = getIntent().getIntExtra("routeKey", -1);
            if (routeKey != -1) {
                // Cleared so that loading assigns the click listener again.
                this.firstStop = null;
                this.route = stopDao.loadRoute(db, routeKey);
            }
        } catch (Exception ex) {
            // Do nothing
        } finally {
            db.close();
        }

        // Start loading
        this.configureLoading(false, true, false, true);
        this.startLoading();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (locationTracker != null) {
            // Tracking runs only between onResume and onPause, that is, while the screen is in the
            // foreground.
            locationTracker.start(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (locationTracker != null) {
            locationTracker.stop(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.route, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Every action needs a loaded route, so nothing happens while it is null.
        if (route != null) {
            if (itemId == ViewIds.menu_route_map) {
                showRouteMap();
            } else if (itemId == ViewIds.menu_route_info) {
                showRouteInfo();
            } else if (itemId == ViewIds.menu_route_nearby) {
                showNearbyStop();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void showRouteInfo() {
        // The page URL is built by LocaleUtils from the route key and shown in WebActivity.
        String url = LocaleUtils.getRouteInfoUrl(route.routeKey);
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("title", getString(StringRes.web_title_route_info));
        intent.putExtra("url", url);
        startActivity(intent);
    }

    private void showRouteMap() {
        Intent intent = new Intent(this, RouteMapActivity.class);
        intent.putExtra("routeKey", route.routeKey);
        startActivity(intent);
    }

    /**
     * For each path, finds the stop nearest the current fix and selects it in that path's tab,
     * showing a toast per path. Before applyStops, tabs is null; the resulting exception is caught
     * and shows the error toast.
     */
    private void showNearbyStop() {
        if (locationTracker != null) {
            Location l = locationTracker.getLocation();
            if (l != null) {
                try {
                    double lng = l.getLongitude();
                    double lat = l.getLatitude();
                    float min_distance = +Float.MAX_VALUE;
                    float[] results = new float[1];

                    for (int j = 0; j < route.busRoutes.size(); j++) {
                        BusRoute br = route.busRoutes.get(j);
                        int min_k = -1;
                        // Reset for each path so every path gets its own nearest stop.
                        min_distance = +Float.MAX_VALUE;
                        for (int k = 0; k < br.stops.size(); k++) {
                            BusStop bs = br.stops.get(k);
                            // distanceBetween writes the distance in metres into results[0].
                            Location.distanceBetween(lat, lng, bs.latitude, bs.longitude, results);
                            if (results[0] < min_distance) {
                                min_k = k;
                                min_distance = results[0];
                            }
                        }
                        // Example: stops 300 m and 1200 m away give a nearest stop at 300 m, which
                        // is under 1000 and gets selected; if every stop is 1000 m or more, the
                        // no-stop toast shows instead.
                        if (min_k >= 0 && min_k < br.stops.size() && min_distance < 1000) {
                            BusStop bs = br.stops.get(min_k);
                            tabs.get(j).stopListView.selectStop(bs.stopId, bs.stopName);
                            Logs.showToast(this, StringRes.route_toast_nearby_success);

                        } else {
                            // Nothing to move
                            Logs.showToast(this, StringRes.route_toast_nearby_nostop);
                        }
                    }
                } catch (Exception ex) {
                    Logs.showToast(this, StringRes.route_toast_nearby_error);
                }
            } else {
                // There is no location fix yet.
                Logs.showToast(this, StringRes.route_toast_nearby_error);
            }
        }
    }

    @Override
    protected void beginLoading() {
        progressBar.setVisibility(View.VISIBLE);
        // A fresh list for each loading cycle, so tabs from a previous cycle are not reused.
        this.pendingTabs = new ArrayList<RouteTab>();
    }

    @Override
    protected void loadStops() {
        StopDao stopDao = StopDao.getInstance();
        SQLiteDatabase db = stopDao.openDatabase(this);
        try {
            if (LocaleUtils.isOnlineMode()) {
                // Fetch data from internet
                loadStopsRemote(db);
            } else {
                // Read from database
                loadStopsLocal(stopDao, db);
            }
        } catch (Exception ex) {
            // Do nothing
        } finally {
            db.close();
        }
    }

    @Override
    protected void applyStops() {
        try {
            // Create a list view for each tab
            progressBar.setVisibility(View.GONE);
            for (int j=0; j<pendingTabs.size(); j++) {
                RouteTab tab = pendingTabs.get(j);
                // Each view is set up with its tab index j, matching its pager position.
                tab.stopListView = new StopListView(this);
                tab.stopListView.setup(j, ListStyle.Normal, tab.estimations);
            }
            // Tabs are swapped in only after every list view exists.
            tabs = pendingTabs;

            // Refresh pager and tabs
            pagerAdapter.notifyDataSetChanged();
            viewPager.setVisibility(View.VISIBLE);
            // One path hides the tab bar; two paths show fixed tabs; three or more paths make the
            // tabs scrollable.
            tabLayout.setVisibility(tabs.size() > 1 ? View.VISIBLE: View.GONE);
            tabLayout.setTabMode(tabs.size() > 2 ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
            tabLayout.setupWithViewPager(viewPager);

            // Scroll to stop if necessary
            Intent intent = getIntent();
            // The extras default to -1 and the name to null when the caller sent no stop to show.
            int pid = intent.getIntExtra("pathId", -1);
            int sid = intent.getIntExtra("stopId", -1);
            String sname = intent.getStringExtra("stopName");

            for (int j=0; j<route.busRoutes.size(); j++) {
                BusRoute br = route.busRoutes.get(j);
                StopListView listView = tabs.get(j).stopListView;

                // Only the first path whose pathId matches is used, and within it only the first
                // stop whose stopId matches.
                if (br.pathId == pid) {
                    viewPager.setCurrentItem(j);
                    for (int k=0; k<br.stops.size(); k++) {
                        BusStop bs = br.stops.get(k);
                        if (bs.stopId == sid) {
                            listView.selectStop(bs.stopId, sname);
                            break;
                        }
                    }
                    break;
                }
            }

            // Show paths if there are too many
            if (route != null && route.busRoutes.size() > 4) {
                showPathChooser();
            }

            // Update name on title
            if (route != null) {
                // Online mode prefixes the category name in brackets, for example "[category]
                // routeName".
                if (LocaleUtils.isOnlineMode()) {
                    String categoryName = RouteNames.getCategoryName(route.category);
                    setTitleText(String.format("[%s] %s", categoryName, route.routeName));
                } else {
                    setTitleText(route.routeName);
                }
            }
        } catch (Exception ex) {
            // do nothing
        }
    }

    private void showPathChooser() {
        if (route != null) {
            List<BusRoute> brs = route.busRoutes;
            CharSequence[] seq = new CharSequence[brs.size()];
            for (int j = 0; j < seq.length; j++) {
                seq[j] = brs.get(j).pathName;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("選擇路徑");
            // The first path is preselected; PathChoiceListener handles the pick.
            builder.setSingleChoiceItems(seq, 0, new PathChoiceListener(this));
            builder.create().show();
        }
    }

    private void addTab(String title, List<Estimation> estimations) {
        RouteTab tb = new RouteTab(this);
        tb.title = title;
        tb.estimations = estimations;
        // Relies on beginLoading having created pendingTabs.
        pendingTabs.add(tb);
    }

    private void loadStopsLocal(StopDao stopDao, SQLiteDatabase db) {
        for (int i = 0; i < route.busRoutes.size(); i++) {
            BusRoute br = route.busRoutes.get(i);
            // Replaces each path's stops with those read from the database for this route and
            // path.
            br.stops = stopDao.loadStops(db, route.routeKey, br.pathId);

            // Combine BusStop and Estimation
            List<Estimation> estimations = new ArrayList<Estimation>();
            for (BusStop bs : br.stops) {
                Estimation estimation = estimationLoader.load(db, bs);
                estimations.add(estimation);

                // Only the very first estimation across all paths gets the listener.
                if (this.firstStop == null) {
                    this.firstStop = estimation;
                    this.firstStop.setListener(new StopClickListener(this));
                }
            }

            // Add to list view
            addTab(br.pathName, estimations);
        }
    }

    private void loadStopsRemote(SQLiteDatabase db) {
        // Note: this part should not run on UI Thread!
        Route r2 = null;
        RouteFetcher rf = new RouteFetcher();
        // Retries once a second until a route arrives or isActive() turns false.
        while (r2 == null && isActive()) {
            try {
                r2 = rf.fetchRoute(route.routeKey);
            } catch (Exception ex) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex2) {
                }
            }
        }

        // If the loop ended without a route, no tabs are added.
        if (r2 != null) {
            // The fetched paths replace the ones loaded in onCreate.
            this.route.busRoutes = r2.busRoutes;
            for (int j = 0; j < route.busRoutes.size(); j++) {
                BusRoute br = route.busRoutes.get(j);

                List<Estimation> estimations = new ArrayList<Estimation>();
                for (BusStop bs : br.stops) {
                    Estimation estimation = estimationLoader.load(db, bs);
                    // An estimation is loaded for every stop, but only stops whose pathId matches
                    // this path are added to its tab.
                    if (bs.pathId == br.pathId) {
                        estimations.add(estimation);
                    }
                    if (this.firstStop == null) {
                        this.firstStop = estimation;
                        this.firstStop.setListener(new StopClickListener(this));
                    }
                }
                addTab(br.pathName, estimations);
            }
        }
    }
}
