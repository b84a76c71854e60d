/*
 * Shows bike stations on a map and in a distance-sorted list. onCreate builds the views and
 * requests the map, and onResume subscribes to a LocationTracker and starts the station loader.
 * Each location update moves the camera on the first fix, recomputes every station's distance and
 * re-sorts the list. Once the map is ready, onMapReady builds the shared icons and click
 * listeners. updateMarkers creates or updates one marker per station from a per-count icon cache,
 * and showSelectedStation puts a labelled marker over the chosen station. The stations list,
 * stationIcons, the selection fields and displayMode are shared across these calls.
 */
package com.weltevio.bustracker.activities;

import android.location.Location;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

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
import com.weltevio.bustracker.AppColors;
import com.weltevio.bustracker.LayoutRes;
import com.weltevio.bustracker.MenuRes;
import com.weltevio.bustracker.StringRes;
import com.weltevio.bustracker.ViewIds;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.StationMap;
import com.weltevio.bustracker.helpers.LocaleUtils;
import com.weltevio.bustracker.helpers.LocationTracker;
import com.weltevio.bustracker.helpers.ThemeHelper;
import com.weltevio.bustracker.models.BikeStation;
import com.weltevio.bustracker.widgets.SplitPaneLayout;

import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BikeActivity extends BaseActivity
        implements OnMapReadyCallback, Observer {
    /**
     * Created in onResume and dropped in onPause, so it only exists while the activity is in the
     * foreground.
     */
    private LocationTracker locationSource;
    /**
     * Null until the first location update; update uses that null to recognise the first fix.
     */
    private Location lastLocation;

    GoogleMap map;

    ListView bikeList;

    SplitPaneLayout splitPane;

    ProgressBar progressBar;

    BikeStationAdapter adapter;

    List<BikeStation> stations;

    /**
     * The same instance is handed to StationMap in onCreate.
     */
    SparseArray<BikeStation> stationsById;

    Marker selectedMarker;
    BikeStation selectedStation;

    private BitmapDescriptor defaultIcon;

    /**
     * Icons keyed by the count they display, so stations showing the same number share one
     * descriptor.
     */
    SparseArray<BitmapDescriptor> stationIcons;

    StationMap stationMap;

    /**
     * Non-null once a load has been started; loadStations checks it to avoid starting a second
     * one.
     */
    StationLoader stationLoader;

    /**
     * 0 makes markers show available bikes; any other value makes them show available parking.
     */
    int displayMode = 0;


    // Lifecyle method
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenName("Bike");
        setContentView(LayoutRes.activity_bike);
        setTitleResource(StringRes.bike_title);

        splitPane = (SplitPaneLayout) findViewById(ViewIds.split_pane_layout);
        splitPane.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(ViewIds.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        bikeList = (ListView) findViewById(ViewIds.list_view);
        adapter = new BikeStationAdapter(this);
        bikeList.setAdapter(adapter);
        bikeList.setOnItemClickListener(adapter);

        stationsById = new SparseArray<>();
        stationMap = new StationMap(stationsById);

        ThemeHelper settings = new ThemeHelper(this);
        displayMode = settings.getDisplayMode();
        float defaultWeight = settings.getSplitterPosition();

        // Restore the splitter position saved in #onPause.
        splitPane.setSplitterPositionPercent(defaultWeight);

        findViewById(ViewIds.relative_layout).setBackgroundColor(settings.getLightColor());

        // Get a handle to the Map Fragment
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(ViewIds.map_fragment);
        // The map arrives later in onMapReady, so map stays null until then and the methods using
        // it check for that.
        mapFragment.getMapAsync(this);
    }


    // Lifecyle method
    @Override
    protected void onResume() {
        super.onResume();
        // A new tracker on every resume; its observer is removed again in onPause.
        locationSource = new LocationTracker(this, false);
        locationSource.addObserver(this);

        loadStations();
    }


    // Lifecyle method
    @Override
    protected void onPause() {
        // Must pair with the addObserver in onResume, or this activity would keep getting updates
        // after pausing.
        locationSource.deleteObserver(this);
        locationSource = null;

        ThemeHelper settings = new ThemeHelper(this);
        // Stored so onCreate can restore the same split the next time the screen opens.
        settings.setSplitterPosition(splitPane.getSplitterPositionPercent());

        super.onPause();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.bike, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.menu_bike_toggle_layer) {
            OptionsDialog2.newInstance().show(getSupportFragmentManager(), "options_dialog_fragment");
        }

        return super.onOptionsItemSelected(item);
    }


    // Location update observer.
    @Override
    public void update(Observable observable, Object data) {
        // lastLocation is set before moveCameraToLocation because that method does nothing without
        // a location; if the map is not ready yet, onMapReady moves the camera instead.
        if (lastLocation == null) {
            // First time, move camera.
            lastLocation = (Location) data;
            moveCameraToLocation();
        }
        // Every update keeps the newest fix before the distances are recomputed from it.
        lastLocation = (Location) data;
        refreshDistances();
    }


    // Prepare map icons and UI settings once the map is ready.
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Label for out-of-service stations, chosen by locale once when the map becomes ready.
        String closedText = LocaleUtils.isTraditionalChinese() ? "暫停營業" : "Closed";

        IconGenerator iconFactory = new IconGenerator(this);
        iconFactory.setStyle(4);
        iconFactory.setColor(resolveColor(AppColors.dark_gray));
        // One icon shared by every out-of-service station marker.
        defaultIcon = BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(closedText));

        // Starts empty. updateMarkers adds an icon here for each count the first time it is needed.
        stationIcons = new SparseArray<>();

        // Default map setting.
        map = googleMap;
        map.a(true);

        // Map UI Settings
        UiSettings settings = map.getUiSettings();
        settings.b(true);
        settings.c(true);
        settings.e(false);
        settings.d(true);
        settings.a(true);

        map.a(new MapClickListener(this));
        map.a(new MarkerClickListener(this));

        // Covers a location fix that arrived before the map was ready.
        moveCameraToLocation();
    }


    // Called from #onResume.
    // Start loading bike stations unless a loader already exists.
    final synchronized void loadStations() {
        // Without a network nothing starts and stationLoader stays null, so the next onResume
        // tries again.
        if (stationLoader == null && isNetworkAvailable()) {
            stationLoader = new StationLoader(this);
            stationLoader.execute();
        }
    }


    // Update distances of loaded stations and sort them.
    final synchronized void refreshDistances() {
        // Skips silently while stations are not loaded yet or no fix has arrived.
        if (stations != null && lastLocation != null) {
            // Update distance.
            for (BikeStation station : stations) {
                // The empty provider name is fine here; this Location only holds the station's
                // coordinates for distanceTo.
                Location location = new Location("");
                location.setLongitude(station.longitude);
                location.setLatitude(station.latitude);
                // distanceTo gives metres as a float, truncated here: 152.7 m becomes 152.
                station.distance = (int) location.distanceTo(lastLocation);
            }
            // Sorted in place and then the adapter is told to redraw from the reordered list.
            Collections.sort(stations, new DistanceComparator(this));
            adapter.notifyDataSetChanged();
        }
    }


    // Move the camera to the last known location.
    private void moveCameraToLocation() {
        if (map != null && lastLocation != null) {
            double longitude = lastLocation.getLongitude();
            double latitude = lastLocation.getLatitude();
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(latitude, longitude))
                    .a(16.0F)
                    .build();

            map.a(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }


    // Pick the icon style by the count shown.
    private BitmapDescriptor createCountIcon(IconGenerator iconFactory, int count) {
        // Thresholds on the count: 11 or more uses style 5, 6 to 10 uses style 6, and anything up
        // to 5 uses style 3. For example, 7 gives style 6.
        if (count > 10) {
            iconFactory.setStyle(5);
        }
        else if (count > 5) {
            iconFactory.setStyle(6);
        }
        else {
            iconFactory.setStyle(3);
        }
        // The icon's text is the count itself, e.g. "7".
        return BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(Integer.toString(count)));
    }


    // Reloading markers to show latest bike station status.
    final void updateMarkers() {
        // stations and map must both be set before this runs; neither is checked here.
        for (int i = 0; i < stations.size(); i++) {
            BikeStation station = stations.get(i);
            String name = Integer.toString(station.id);
            if (station.inService) {
                // displayMode decides which number the marker shows: bikes for mode 0, parking
                // otherwise.
                int count = displayMode != 0 ? station.availableParking : station.availableBikes;
                // Builds at most one icon per distinct count and reuses it for later stations and
                // later calls.
                BitmapDescriptor icon = stationIcons.get(count);
                if (icon == null) {
                    icon = createCountIcon(new IconGenerator(this), count);
                    stationIcons.put(count, icon);
                }
                if (icon != null) {
                    // Each station gets its marker once; later calls only change its icon and
                    // title, never its position.
                    if (station.marker == null) {
                        MarkerOptions options = new MarkerOptions()
                                .icon(icon)
                                .position(new LatLng(station.latitude, station.longitude))
                                .b(name);
                        station.marker = map.addMarker(options);
                    }
                    else {
                        station.marker.setIcon(icon);
                        station.marker.b(name);
                    }
                }
            }
            else {
                if (station.marker == null) {
                    MarkerOptions options = new MarkerOptions()
                            .icon(defaultIcon)
                            .position(new LatLng(station.latitude, station.longitude))
                            .b(name);
                    station.marker = map.addMarker(options);
                }
                else {
                    station.marker.setIcon(defaultIcon);
                    station.marker.b(name);
                }
            }
        }
    }


    // Show a labelled marker for the selected station in place of its own marker.
    private void showSelectedStation(BikeStation station) {
        // The earlier selection is reverted first, so selectedMarker only ever tracks one labelled
        // marker.
        if (selectedStation != null && selectedStation.marker != null) {
            selectedStation.marker.a(true);
        }

        if (selectedMarker != null) {
            selectedMarker.a();
        }

        // The label has three lines: name, bikes available and parking available; Chinese text by
        // default, replaced by English outside Traditional Chinese.
        String markerName = String.format("%s\n可借: %d\n可停: %d",
                station.name, station.availableBikes, station.availableParking);

        if (!LocaleUtils.isTraditionalChinese()) {
            markerName = String.format("%s\nBicycle: %d\nParking: %d",
                    station.name, station.availableBikes, station.availableParking);
        }

        IconGenerator iconFactory = new IconGenerator(this);
        iconFactory.setStyle(4);
        // An out-of-service station gets a grey icon and a two-line label of its name and a
        // not-in-service note, with no counts.
        if (!station.inService) {
            iconFactory.setColor(resolveColor(AppColors.dark_gray));

            markerName = LocaleUtils.isTraditionalChinese()
                    ? String.format("%s\n暫停營運", station.name)
                    : String.format("%s\nNot in service", station.name);
        }
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(markerName));

        MarkerOptions options = new MarkerOptions()
                .icon(icon)
                .position(new LatLng(station.latitude, station.longitude));

        selectedMarker = map.addMarker(options);
        selectedStation = station;

        // The station's own marker may still be null if updateMarkers has not created it yet.
        if (selectedStation.marker != null) {
            selectedStation.marker.a(false);
        }
    }
}
