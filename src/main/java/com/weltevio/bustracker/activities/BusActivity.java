/*
 * Follows one bus, named by the "alias" and "busId" intent extras, on a map and in a list of its
 * route's stops. The BusTracker starts in onResume, stops in onPause and reports BusEvent values
 * to update. Each event first refreshes busStatus and then moves the bus marker, starts the data
 * loaders, switches the current route or shows the offline state. The map arrives asynchronously,
 * so the marker methods check for a null map. routeCatalog, currentRoute and stopMarkers carry the
 * route state between these calls.
 */
package com.weltevio.bustracker.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.weltevio.bustracker.AppColors;
import com.weltevio.bustracker.LayoutRes;
import com.weltevio.bustracker.ViewIds;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.helpers.ThemeHelper;
import com.weltevio.bustracker.models.BusRoute;
import com.weltevio.bustracker.models.BusStatus;
import com.weltevio.bustracker.models.BusStop;
import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.tracking.BusEvent;
import com.weltevio.bustracker.tracking.BusTracker;
import com.weltevio.bustracker.util.Logs;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BusActivity extends BaseActivity
        implements OnMapReadyCallback, Observer {
    GoogleMap map;
    LinearLayout contentLayout;
    TextView offlineText;
    ProgressBar progressBar;
    private FrameLayout mapLayout;
    private TextView routeText;
    private ListView stopList;

    private StopAdapter2 stopAdapter;
    Route routeCatalog;
    /**
     * Null until the first located status arrives with the map ready; whether it exists decides
     * how updateBusMarker moves the camera.
     */
    private Marker busMarker;
    private BitmapDescriptor busIcon;

    BusStatus busStatus;
    BusRoute currentRoute;
    /**
     * Markers for the current route's stops, replaced as a whole by showStopMarkers.
     */
    private List<Marker> stopMarkers;
    private BusTracker busTracker;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeHelper settings = new ThemeHelper(this);
        if (settings.isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Get bus ID from parameter.
        Intent intent = getIntent();
        String routeAlias = intent.getStringExtra("alias");
        String busNumber = intent.getStringExtra("busId");

        // Prepare bus tracker.
        busTracker = new BusTracker(routeAlias, busNumber);
        // Handler() binds to the looper of the thread running onCreate, which is the UI thread.
        busTracker.setHandler(new Handler());
        busTracker.addObserver(this);

        setContentView(LayoutRes.activity_bus);
        // Title is the bus number followed by the route alias, e.g. busId "12" and alias "R1" give
        // "12 (R1)".
        setTitleText(busNumber + " (" + routeAlias + ")");

        // Initial view states.
        contentLayout = (LinearLayout) findViewById(ViewIds.layout_container);
        // Starts in the offline state with the progress bar running until tracker events arrive.
        contentLayout.setVisibility(View.GONE);
        offlineText = (TextView) findViewById(ViewIds.text_offline);
        offlineText.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) findViewById(ViewIds.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        mapLayout = (FrameLayout) findViewById(ViewIds.layout_map);
        stopList = (ListView) findViewById(ViewIds.list_view);
        routeText = (TextView) findViewById(ViewIds.text_route);

        // Bus stop adapter.
        stopAdapter = new StopAdapter2(this);
        stopList.setAdapter(stopAdapter);

        routeText.setBackgroundColor(settings.getLightColor());

        // Map read will trigger the following op.
        SupportMapFragment f = (SupportMapFragment) getSupportFragmentManager().findFragmentById(ViewIds.map_fragment);
        f.getMapAsync(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        busTracker.start();
    }


    @Override
    protected void onPause() {
        super.onPause();
        busTracker.stop();
    }


    // BusTracker event handler.
    @Override
    public void update(Observable observable, Object data) {
        try {
            // Refreshed before the switch so every branch reads the latest status.
            busStatus = busTracker.getBusStatus();

            // Handle events: connected / disconnected / route changed.
            BusEvent evt = (BusEvent) data;
            // Only these four events act; any other value does nothing.
            switch (evt) {
                case UPDATED:
                    // Reload map location.
                    updateBusMarker();
                    break;

                case BUS_ENTER:
                    loadBusData();
                    break;

                case BUS_CHANGED:
                    updateCurrentRoute();
                    break;

                case BUS_EXIT:
                    showOffline();
                    break;
            }
        }
        catch (Exception e) {
            // Any exception here, including a data value that is not a BusEvent or is null, is
            // logged and goes no further.
            Logs.log(e.toString());
        }
    }


    // Called when the map is ready.
    @Override
    public void onMapReady(GoogleMap googleMap) {
        IconDrawable drawable = new IconDrawable(this, FontAwesomeIcons.fa_bus);
        drawable.colorRes(AppColors.app_color_accent);
        drawable.setStyle(Paint.Style.FILL);
        drawable.sizeDp(24);
        // Built once here; updateBusMarker only creates the marker after the map, and so this
        // icon, exists.
        busIcon = BitmapDescriptorFactory.fromBitmap(Logs.toBitmap(drawable));

        map = googleMap;
        map.a(true);

        UiSettings settings = map.getUiSettings();
        settings.b(true);
        settings.c(false);
        settings.e(false);
        settings.d(true);
        settings.a(true);
    }


    private void updateBusMarker() {
        // A latitude or longitude of exactly 0 counts as no position, and the map layout is
        // hidden.
        if (busStatus != null && busStatus.latitude != 0 && busStatus.longitude != 0) {
            mapLayout.setVisibility(View.VISIBLE);

            LatLng location = new LatLng(busStatus.latitude, busStatus.longitude);
            // True only for the first located update after the map is ready; later updates move
            // the existing marker.
            boolean showMarker = map != null && busMarker == null;
            if (showMarker) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .icon(busIcon)
                        .b(busStatus.label)
                        .position(location)
                        ;
                busMarker = map.addMarker(markerOptions);
            }
            else if (busMarker != null) {
                busMarker.setPosition(location);
            }

            if (map != null) {
                // Later updates keep the user's current zoom; the first placement zooms to 15.
                float zoom = map.a().b;
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(location)
                        .a(showMarker ? 15.0f : zoom)
                        .build();
                // Both branches build the same camera position and differ only in which map call
                // applies it.
                if (showMarker) {
                    map.a(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
                else {
                    map.b(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }

            if (busMarker != null) {
                busMarker.e();
            }
        }
        else {
            mapLayout.setVisibility(View.GONE);
        }
    }


    // Start the background loaders for the bus data.
    private void loadBusData() {
        // Each BUS_ENTER starts a fresh instance of both loaders.
        BusRouteLoader routeLoader = new BusRouteLoader(this);
        routeLoader.execute();
        new BusInfoLoader(this).execute();
    }


    final void updateCurrentRoute() {
        // Redraw stop markers when the route changed.
        if (currentRoute != null && currentRoute.id != busStatus.routeId) {
            showStopMarkers();
        }

        // Find catalog entry for current route.
        currentRoute = null;
        for (BusRoute route: routeCatalog.routes) {
            if (route.id == busStatus.routeId) {
                currentRoute = route;
                stopAdapter.notifyDataSetChanged();

                // Set list selection.
                for (int i = 0; i < route.stops.size(); i++) {
                    if (route.stops.get(i).stopId == busStatus.stopId) {
                        stopList.setSelection(i);
                        break;
                    }
                }

                // Header shows the catalog name and the direction for this route id.
                routeText.setText(routeCatalog.name + " - " + routeCatalog.getDirectionName(route.id));
                break;
            }
        }
    }


    private void showOffline()  {
        // Cleared before the adapter is notified, so the list redraws with no current route.
        currentRoute = null;
        stopAdapter.notifyDataSetChanged();

        contentLayout.setVisibility(View.GONE);
        offlineText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }


    // Initialize stop markers on map.
    final void showStopMarkers() {
        // Without a map nothing changes and the previous stopMarkers are kept.
        if (map != null) {
            try {
                // Remove previous route marker.
                if (stopMarkers != null) {
                    for (Marker marker: stopMarkers) {
                        marker.a();
                    }
                }
                stopMarkers = new ArrayList<>();

                for (int i = 0; i < routeCatalog.routes.size(); i++) {
                    BusRoute route = routeCatalog.routes.get(i);
                    if (route.id == busStatus.routeId) {
                        IconGenerator iconFactory = new IconGenerator(this);
                        for (int j = 0; j < route.stops.size(); j++) {
                            BusStop stop = route.stops.get(j);

                            // Markers are labelled with the stop's index from 0, so the third stop
                            // shows "2".
                            iconFactory.setStyle(5);
                            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(Integer.toString(j)));
                            MarkerOptions options = new MarkerOptions()
                                    .icon(icon)
                                    .position(new LatLng(stop.latitude, stop.longitude));
                            stopMarkers.add(map.addMarker(options));
                        }
                    }
                }
            }
            catch (Exception e) {
                Logs.log(e.toString());
            }
        }
    }
}
