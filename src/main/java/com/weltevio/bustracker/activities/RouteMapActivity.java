/*
 * Shows one bus route on a map. onCreate reads the route key, path id and stop id from the
 * launching intent, asks the map fragment for its map and styles the header text view. Once the
 * map arrives, onMapReady sets it up and starts the route and stop loading tasks. Both loaders
 * write the route field, loadRouteFromDatabase from the local stop database and loadRoute from the
 * network, and a tap on the text view then lists the route's paths in a dialog. fitCameraToStops
 * frames the camera on the stored marker options and needs map and markerOptions to be set first.
 */
package com.weltevio.bustracker.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.StateSet;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.RouteFetcher;
import com.weltevio.bustracker.data.StopDatabase;
import com.weltevio.bustracker.data.ThemeHelper;
import com.weltevio.bustracker.models.BusRoute;
import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.utils.Logs;

import java.util.List;

public class RouteMapActivity extends BaseActivity implements View.OnClickListener, OnMapReadyCallback {
    /**
     * Key of the route to show, read from the "routeKey" extra; both loaders look up whatever
     * value is here, including -1 when the extra was absent.
     */
    private int routeKey;
    BusRoute stop;
    TextView textView;
    GoogleMap map;
    Route route;
    List<com.google.android.gms.maps.model.f> polylines;
    /**
     * Marker options whose positions fitCameraToStops frames; the list must be non-null before
     * that method runs.
     */
    List<MarkerOptions> markerOptions;

    int stopId;
    int pathId;
    int selectedIndex;
    int currentPathId;
    double centerLatitude;
    double centerLongitude;
    boolean loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenName("RouteMap");
        setContentView(R.layout.activity_routemap);

        textView = (TextView) this.findViewById(R.id.text_view);
        textView.setOnClickListener(this);

        Intent intent = getIntent();
        // Each extra falls back to -1 when missing; SearchActivity.openRouteMap sends only
        // routeKey, so pathId and stopId are -1 when the screen is opened from there.
        routeKey = intent.getIntExtra("routeKey", -1);
        pathId = intent.getIntExtra("pathId", -1);
        stopId = intent.getIntExtra("stopId", -1);

        stop = null;
        // The current path starts as the requested one, so it is -1 when no path id was passed.
        currentPathId = pathId;
        selectedIndex = -1;
        loading = true;

        // If the map fragment cannot be found or cast, handleInitError runs and onCreate returns
        // early, so the header background below is never applied.
        try {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().a(R.id.fragment_map);
            mapFragment.getMapAsync(this);
        } catch (Exception e) {
            handleInitError();
            return;
        }

        ThemeHelper helper = new ThemeHelper(this);
        // A state list uses its first matching entry, so the pressed color must be added before
        // WILD_CARD, which matches every state; in the other order the theme color would always
        // win.
        StateListDrawable background =  new StateListDrawable();
        background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(getColorResource(R.color.app_color_accent)));
        background.addState(StateSet.WILD_CARD, new ColorDrawable(helper.getThemeColor()));
        Logs.setBackground(textView, background);
    }

    @Override
    public void onClick(View view) {
        // Paths are only known once a loader has set route, so taps before then do nothing.
        if (route == null) {
            return;
        }
        // One label per path, in path order, so the dialog's item index matches the index in
        // route.paths.
        CharSequence[] values = new CharSequence[route.paths.size()];
        for (int i = 0; i < route.paths.size(); i++) {
            values[i] = route.paths.get(i).name;
        }

        new AlertDialog.Builder(this)
        .setItems(values, new PathSelectionListener(this))
        .create().show();
    }

    @Override
    public void onMapReady(GoogleMap googlemap) {
        // The map is stored before the two tasks are started below, so it is already set whenever
        // they run.
        map = googlemap;
        map.a(true);

        // Set the map listener and ui properties.
        map.a(new MapClickListener(this));
        UiSettings ui = map.c();
        ui.b(true);
        ui.c(false);
        ui.e(false);
        ui.d(true);
        ui.a(true);

        new LoadRouteTask(this).execute();
        new LoadStopsTask(this).execute();
    }

    final void fitCameraToStops() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean hasPoint = false;
        if (markerOptions.size() > 0) {
            for (MarkerOptions options : markerOptions) {
                // A stop at latitude 25.04, longitude 121.52 falls inside the box and is included,
                // while one at 0, 0 is skipped; if every stop is skipped the camera is left where
                // it was.
                double longitude = options.c().b;
                double latitude = options.c().a;

                // Only include points inside Taiwan to remove outliers.
                if (longitude >= 120.0 &&
                    longitude <= 122.0 &&
                    latitude >= 21.0 &&
                    latitude <= 26.0) {
                    builder.include(options.c());
                    hasPoint = true;
                }
            }

            // Move the camera to the specified bounds with a padding of 36 pixels.
            if (hasPoint) {
                map.a(CameraUpdateFactory.newLatLngBounds(builder.build(), 36));
            }
        }
    }

    protected void loadRouteFromDatabase() {
        StopDatabase db = StopDatabase.getInstance();
        SQLiteDatabase dao = db.openDatabase(this);
        // Each path's stops are read with the route's key and that path's id; any exception is
        // only logged, so route may be set while some paths lack their stops, and the database is
        // closed in finally either way.
        try {
            route = db.getRoute(dao, routeKey);
            for (int i = 0; i < route.paths.size(); i++) {
                BusRoute path = route.paths.get(i);
                path.stops = db.getPathStops(dao, route.key, path.pathId);
            }
        } catch (Exception e) {
            Logs.log(e.toString());
        } finally {
            dao.close();
        }
    }

    protected void loadRoute() {
        RouteFetcher fetcher = new RouteFetcher();

        Route result = null;
        // Keeps trying until a route comes back or isActive turns false, sleeping on the calling
        // thread, so this must not run on the UI thread.
        while (result == null && isActive()) {
            try {
                result = fetcher.fetchRoute(routeKey);
            } catch (Exception e) {
                Logs.log(e.toString());

                // Wait three seconds and retry if an exception occurs.
                try { Thread.sleep(3000); } catch (InterruptedException ex) {
                    Logs.log(e.toString());
                }
            }
        }

        // Only a successful fetch replaces route; if the activity stops being active first, the
        // previous value is kept.
        if (result != null) {
            route = result;
        }
    }
}
