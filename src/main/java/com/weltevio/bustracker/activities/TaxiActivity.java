/*
 * Shows taxis near the device on a map and offers a button that launches a separate taxi app or,
 * if it is not installed, its install page. A location tracker exists only when location is
 * enabled, runs between onResume and onPause, and feeds update. The first fix moves the camera and
 * starts a TaxiFetchTask, and later fixes start another only after the device moves more than 500
 * m. updateLocation is synchronized and starts a task only while fetchTask is null and the
 * activity is running.
 */
package com.weltevio.bustracker.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.joanzapata.iconify.IconDrawable;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.helpers.LocationTracker;
import com.weltevio.bustracker.iconfont.TaxiIcons;
import com.weltevio.bustracker.util.Logs;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TaxiActivity extends BaseActivity implements View.OnClickListener, OnMapReadyCallback, Observer {
    /**
     * Null when location was disabled at creation; every use checks for that.
     */
    LocationTracker locationProvider;

    /**
     * Location of the last fetch trigger, not necessarily the latest fix.
     */
    private Location lastLocation;
    ProgressBar progressBar;

    GoogleMap map;
    /**
     * Non-null once a fetch has started; updateLocation won't start another while it is set.
     */
    TaxiFetchTask fetchTask;
    BitmapDescriptor taxiMarkerIcon;

    List<Taxi> taxis;
    Taxi selectedTaxi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenName("Taxi");
        trackEvent("FindTaxi", "Nearby Map View");
        setContentView(R.layout.activity_taxi);

        setTitleResource(R.string.taxi_title);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        findViewById(R.id.button_call_taxi).setOnClickListener(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_fragment);
        mapFragment.getMapAsync(this);


        if (Logs.isLocationEnabled(this)) {
            locationProvider = new LocationTracker(this, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (locationProvider != null) {
            locationProvider.startUpdates(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (locationProvider != null) {
            // Updates are stopped with a null observer, although startUpdates was given this
            // activity.
            locationProvider.stopUpdates(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.taxi, menu);
        MenuItem item = menu.findItem(R.id.menu_taxi_web);
        IconDrawable i = new IconDrawable(this, TaxiIcons.bt_findtaxi);
        i.colorRes(R.color.white).actionBarSize();
        item.setIcon(i);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_taxi_web) {
            Intent taxiIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://findtaxi.io"));
            startActivity(taxiIntent);
            trackEvent("FindTaxi", "Launch FindTaxi Web");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Launch FindTaxi app
        Intent intent = findInstalledTaxiApp();
        // If the app's launch intent exists, it is started with the launcher category and two
        // string extras. Otherwise the app's details page is opened by URL.
        if(intent!=null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("launch_from", "bustaipei");
            intent.putExtra("action", "speedy");
            startActivity(intent);
            trackEvent("FindTaxi", "Launch FindTaxi APP");
        } else {
            Intent browserIntent;

            browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=org.sleepnova.android.taxi&referrer=utm_source%3Dbustaipei%26utm_medium%3Dapp"));


            startActivity(browserIntent);
            trackEvent("FindTaxi", "Launch Install Page");
        }
    }

    @Override
    public void update(Observable observable, Object data) {

        Location location = (Location) data;

        // The first fix triggers a fetch and centers the camera. Later fixes are measured from
        // lastLocation, which changes only when a fetch is triggered, so small moves add up. For
        // fixes 300 m and then 600 m from the first one, the second triggers a new fetch and
        // becomes the reference.
        if (lastLocation == null) {
            updateLocation(location);
            moveCameraToLocation();
        } else {
            float distance = lastLocation.distanceTo(location);
            if (distance > 500) {
                updateLocation(location);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Decode taxi marker icon
        Resources r = getResources();
        // The marker bitmap is scaled to 36 dp wide and keeps its aspect ratio using integer math.
        // For example, a 72 x 96 bitmap scaled to 108 px wide gets a height of 96 * 108 / 72 = 144
        // px. Multiplying before dividing keeps truncation to the final step.
        Bitmap tmp = BitmapFactory.decodeResource(r, R.drawable.marker_taxi);
        int size = Logs.dpToPx(r, 36);
        Bitmap scaledTaxiIcon = Bitmap.createScaledBitmap(tmp,
                size, tmp.getHeight() * size / tmp.getWidth(), false);
        taxiMarkerIcon = BitmapDescriptorFactory.fromBitmap(scaledTaxiIcon);

        map = googleMap;

        map.a(true);
        map.a(new TaxiMarkerClickListener(this));

        UiSettings s = map.getUiSettings();
        s.b(true);
        s.c(true);
        s.f(false);
        s.e(false);
        s.d(true);
        s.a(false);

        map.a(new TaxiCameraChangeListener(this));

        // Covers the case where the first fix arrived before the map was ready.
        moveCameraToLocation();
    }

    private synchronized void updateLocation(Location location) {
        lastLocation = location;
        // lastLocation is updated either way; a fetch starts only when none is recorded and the
        // activity is running.
        if (fetchTask == null && isRunning()) {
            fetchTask = new TaxiFetchTask(this);
            fetchTask.execute();
        }
    }

    private void moveCameraToLocation() {
        // Does nothing until both map and location exist, then targets the current reference
        // location.
        if (map != null && lastLocation != null) {
            double longitude = lastLocation.getLongitude();
            double latitude = lastLocation.getLatitude();
            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(latitude, longitude))
                    .a(15)
                    .build();

            map.a(CameraUpdateFactory.newCameraPosition(position));
        }
    }

    private Intent findInstalledTaxiApp() {
        PackageManager packageManager = getPackageManager();

        try {
            // Gives the launch intent for one fixed package. Null is returned if it has none or if
            // the lookup throws.
            Intent intent = packageManager.getLaunchIntentForPackage("org.sleepnova.android.taxi");
            if (intent != null) {
                return intent;
            }
        } catch (Exception e) {
            // do nothing
        }

        return null;
    }
}
