/*
 * Shows train timetables for a selected date in a scrollable tab strip above a ViewPager, with
 * loading done by TrainLoader and pages supplied by TrainPagerAdapter. The tabs and pager start
 * hidden while a progress bar shows. When online, a LocationTracker is created and the first load
 * is delayed three seconds through ReloadTrainsRunnable; offline, the load starts at once. While
 * resumed, the activity observes the location provider and reloads after a move of more than a
 * kilometre, and on resume it also reloads data older than ten minutes. Every reload goes through
 * reloadTrains, which fills in selectedDate and stamps lastUpdate.
 */
package com.weltevio.bustracker.activities;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.weltevio.bustracker.LayoutRes;
import com.weltevio.bustracker.MenuRes;
import com.weltevio.bustracker.StringRes;
import com.weltevio.bustracker.ViewIds;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.fragments.TrainSelectListener;
import com.weltevio.bustracker.helpers.DateUtils;
import com.weltevio.bustracker.helpers.LocationTracker;
import com.weltevio.bustracker.helpers.ThemeHelper;
import com.weltevio.bustracker.models.Train;
import com.weltevio.bustracker.models.TrainStation;
import com.weltevio.bustracker.util.Logs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class TrainActivity extends BaseActivity implements TrainSelectListener, Observer {
    TabLayout tabs;
    /**
     * Stations in tab order; selectTrain turns a station name into a pager index by its position
     * in this list.
     */
    List<TrainStation> trains;
    TrainPagerAdapter pagerAdapter;

    ViewPager viewPager;
    ProgressBar progressBar;

    /**
     * Null until the first reload, which defaults it to the current date.
     */
    Date selectedDate;
    /**
     * Position that triggered the last location-based reload; null until the first location update
     * arrives.
     */
    Location lastLocation;
    LocationTracker locationProvider;

    /**
     * Time the last reload started, not the time its data arrived.
     */
    private Date lastUpdate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        trackScreen("Train");
        setContentView(LayoutRes.activity_train);
        setTitleRes(StringRes.train_title);
        ThemeHelper helper = new ThemeHelper(this);
        if (helper.isKeepScreenOn())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        tabs = (TabLayout) findViewById(ViewIds.tabs);
        tabs.setBackgroundColor(helper.getTabBackgroundColor());
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabs.setVisibility(View.GONE);
        trains = new ArrayList<>();

        viewPager = (ViewPager) findViewById(ViewIds.view_pager);
        pagerAdapter = new TrainPagerAdapter(this, this.getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(ViewIds.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        DateUtils.setup(this, false);

        // Offline, locationProvider stays null, so the location code in onResume, onPause and
        // update does nothing.
        if (Logs.isOnline(this)) {
            locationProvider = new LocationTracker(this, false);
            new Handler().postDelayed(new ReloadTrainsRunnable(this), 3000);
        } else {
            reloadTrains();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (locationProvider != null) {
            // Registered here and removed in onPause, so location updates arrive only while the
            // activity is resumed.
            locationProvider.addObserver(this);
        }

        // Reload when the shown data is older than ten minutes
        Date now = new Date();
        // This applies only after a location update has set lastLocation, so without a location
        // provider it never reloads here; e.g. 11 minutes gives 660000 ms, over 600000, and resets
        // the date to today.
        if (lastLocation != null && lastUpdate != null) {
            long diff = now.getTime() - lastUpdate.getTime();
            if (diff > 10 * 60 * 1000)
                setDate(now);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (locationProvider != null) {
            locationProvider.removeObserver(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.train, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == ViewIds.menu_train_select_date) {
            DatePickerDialog.newInstance().show(TrainActivity.this.getSupportFragmentManager(), "date_picker_fragment");
        } else if (itemId == ViewIds.menu_train_select_station) {
            StationPickerDialog.newInstance().show(TrainActivity.this.getSupportFragmentManager(), "station_picker_fragment");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (locationProvider != null) {
            Location location = locationProvider.getLocation();
            // Reloads on the first fix and afterwards only when a fix is over 1000 m from the one
            // behind the last reload; a 600 m move leaves lastLocation unchanged, so small moves
            // add up until they pass 1000 m.
            if (lastLocation == null || location.distanceTo(lastLocation) > 1000.0f) {
                lastLocation = location;
                reloadTrains();
            }
        }
    }

    @Override
    public void showTrainDialog(String station, Train train) {
        // The station argument is not used; the dialog gets the selected date as formatted by
        // DateUtils and the train's id.
        TrainDialog.newInstance(DateUtils.format(selectedDate), train.id)
                .show(TrainActivity.this.getSupportFragmentManager(), "train_dialog_fragment");
    }

    /**
     * Called from onCreate, update and setDate; synchronized on the activity, like setDate and
     * selectTrain.
     */
    final synchronized void reloadTrains() {
        if (selectedDate == null) {
            selectedDate = new Date();
        }

        // The title is the abbreviated month, day of month and weekday name in the device locale.
        setTitle(new SimpleDateFormat("MMM-dd EEE", Locale.getDefault()).format(selectedDate));
        lastUpdate = new Date();

        // Each call starts a new TrainLoader; nothing here cancels one that is already running.
        new TrainLoader(this).execute();
    }

    /**
     * Used by onResume to move stale data back to the current date.
     */
    private synchronized void setDate(Date date) {
        selectedDate = date;
        reloadTrains();
    }

    private synchronized void selectTrain(String train) {
        // Takes the first station whose name equals the argument; with no match the current page
        // stays.
        for (int i = 0; i < this.trains.size(); i++) {
            TrainStation station = trains.get(i);
            if (station.name.equals(train)) {
                viewPager.setCurrentItem(i);
                break;
            }
        }
    }
}
