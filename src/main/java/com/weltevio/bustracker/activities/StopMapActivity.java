/*
 * Shows a map and moves its camera to the device's location once both the map and a first location
 * fix are available. onCreate requests the map asynchronously and starts location updates.
 * onMapReady and the first update each call moveCameraToLocation, so the camera moves on whichever
 * arrives last. After the first location the tracker is stopped and released, and onDestroy
 * releases it if it is still running.
 */
package com.weltevio.bustracker.activities;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.helpers.LocationTracker;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class StopMapActivity extends BaseActivity implements OnMapReadyCallback, Observer {
    HashMap<String, com.google.android.gms.maps.model.f> markers;
    GoogleMap map;
    private LocationTracker locationProvider;
    private Location lastLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenName("StopMap");

        setContentView(R.layout.activity_stopmap);

        setTitleResource(R.string.stopmap_title);

        // If the map fragment can't be found or the request fails, handleMapError runs and
        // onCreate returns before markers or location updates are set up.
        try {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
            mapFragment.getMapAsync(this);
        } catch (Exception e) {
            handleMapError();
            return;
        }

        markers = new HashMap<>();

        locationProvider = new LocationTracker(this, false);
        locationProvider.startUpdates(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        Location location = (Location) data;

        // Only the first fix moves the camera. Updates are stopped right after it, so later fixes
        // are not expected.
        if (lastLocation == null) {
            lastLocation = location;
            moveCameraToLocation();
        } else {
            lastLocation = location;
        }

        locationProvider.stopUpdates(this);
        locationProvider = null;
    }

    @Override
    protected void onDestroy() {
        // Stops updates only if update has not already released the tracker.
        if (locationProvider != null) {
            locationProvider.stopUpdates(this);
            locationProvider = null;
        }
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.a(true);
        // Marker clicks, info window clicks and camera changes each go to a listener object that
        // is given this activity.
        map.a(new StopMarkerClickListener(this));
        map.a(new StopInfoWindowClickListener(this));
        map.a(new StopCameraChangeListener(this));

        UiSettings s = map.getUiSettings();
        s.b(true);
        s.c(true);
        s.e(false);
        s.d(true);
        s.a(true);

        moveCameraToLocation();
    }

    private void moveCameraToLocation() {
        // Does nothing until both the map and a location exist, then builds a camera position
        // targeting the latest location.
        if (map != null && lastLocation != null) {
            double longitude = lastLocation.getLongitude();
            double latitude = lastLocation.getLatitude();
            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(latitude, longitude))
                    .a(18)
                    .build();
            map.a(CameraUpdateFactory.newCameraPosition(position));
        }
    }
}
