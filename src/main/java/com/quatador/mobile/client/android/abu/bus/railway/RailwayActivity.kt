/*
 * Shows the timetable of one high-speed rail station in a TimeTableFragment, choosing the station
 * nearest to an optional latitude and longitude given to start, or else the first station.
 * onCreate registers an observer on the view model's result and then asks it to fetch. When data
 * arrives, the stations of matching regions are stored in stations. A station is shown
 * automatically only on a fresh start; after recreation the fragment manager restores the fragment
 * that was showing. The menu offers a dialog over the same stations list, and a tapped timetable
 * row opens TrainInfoActivity for its train.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.settings.AppSettings
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.railway.traininfo.TrainInfoActivity
import railway.RailwayViewModel
import railway.Station
import railway.TimeTableEntry
import java.util.Date

/**
 * The high-speed rail timetable of one station (the one nearest to a stop, or the first), with
 * both directions; the station can be changed from the menu.
 */
class RailwayActivity : AppCompatActivity(), TimeTableFragment.OnTimeTableClickListener {

    private val viewModel: RailwayViewModel by viewModels()
    /**
     * Empty until the first successful result; the station dialog lists whatever is here.
     */
    private var stations: List<Station> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.result.observe(this) { result ->
            // High-speed rail regions are told by their name, as in the station timetable.
            val hsrName = if (AppSettings.isChineseLocale()) "\u9ad8\u9435" else "HSR"
            // Keeps the regions whose name starts with the locale's prefix and flattens their
            // stations in region order. A missing or failed result returns from the observer and
            // leaves stations unchanged.
            stations = result?.getOrNull()?.regionList?.filter { it.name.startsWith(hsrName) }?.flatMap { it.stations }
                ?: return@observe
            // An empty list shows nothing, and a restored instance keeps its existing fragment.
            if (savedInstanceState == null && stations.isNotEmpty()) {
                showStation(nearestStation() ?: stations.first())
            }
        }
        viewModel.fetchData()
        viewModel.clearExpiredTrainData(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Returns null when start was called without coordinates, which leads to the first station.
     * Otherwise it compares straight-line distances in metres from Location.distanceTo. Ties keep
     * the earlier station, and an empty list gives null.
     */
    private fun nearestStation(): Station? {
        if (!intent.hasExtra(EXTRA_LAT)) return null
        val here = Location("").apply {
            latitude = intent.getDoubleExtra(EXTRA_LAT, 0.0)
            longitude = intent.getDoubleExtra(EXTRA_LON, 0.0)
        }
        return stations.minByOrNull { station ->
            Location("").apply { latitude = station.latitude; longitude = station.longitude }.distanceTo(here)
        }
    }

    /**
     * Replacing the fragment in android.R.id.content swaps the single timetable view. It is passed
     * the current date, the station's id and name, and its two direction values.
     */
    private fun showStation(station: Station) {
        title = station.name
        supportFragmentManager.beginTransaction()
            .replace(
                android.R.id.content,
                TimeTableFragment.newInstance(Date(), station.stationId, station.name, station.direction0, station.direction1)
            )
            .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The added item has no explicit id, so every selection other than home opens the station
        // dialog.
        menu.add(R.string.station_picker_action).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up button only closes the screen.
        if (item.itemId == android.R.id.home) return true.also { finish() }
        AlertDialog.Builder(this)
            .setTitle(R.string.pick_a_station)
            .setItems(stations.map { it.name }.toTypedArray()) { _, which -> showStation(stations[which]) }
            .show()
        return true
    }

    override fun onTimeTableSelected(date: String, timeTable: TimeTableEntry) {
        TrainInfoActivity.start(this, timeTable.trainId)
    }

    companion object {
        private const val EXTRA_LAT = "lat"
        private const val EXTRA_LON = "lon"

        fun start(context: Context) {
            context.startActivity(Intent(context, RailwayActivity::class.java))
        }

        /**
         * Longitude comes before latitude in this overload; each value is stored under its own
         * key.
         */
        fun start(context: Context, lon: Double, lat: Double) {
            context.startActivity(
                Intent(context, RailwayActivity::class.java).putExtra(EXTRA_LAT, lat).putExtra(EXTRA_LON, lon)
            )
        }
    }
}
