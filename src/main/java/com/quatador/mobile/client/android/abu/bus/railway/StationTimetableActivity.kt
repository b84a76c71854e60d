/*
 * Builds a Compose station timetable screen that starts from a position given to start. It fetches
 * the day's timetable for whichever station the screen selects. onCreate wraps the position in a
 * UserIdentity.Fallback held in a Compose state, starts the railway data fetch, and hands both
 * view models' LiveData to StationTimetableScreen. The screen calls loadTimetable both when its
 * selected station changes and when its retry is clicked. A row opens TrainInfoActivity for its
 * train.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import adconfig.AdUnitConfig
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import app.extensions.getWindowWidthDp
import app.settings.AppSettings
import com.quatador.mobile.client.android.abu.bus.ads.AdBannerView
import com.quatador.mobile.client.android.abu.bus.ads.BusAdViewFactory
import com.quatador.mobile.client.android.abu.bus.railway.traininfo.TrainInfoActivity
import location.UserIdentity
import railway.RailwayViewModel
import java.util.Date

/**
 * The TRA timetable of the station nearest to a train stop: its two directions and the day's
 * trains with their state against the clock.
 */
class StationTimetableActivity : AppCompatActivity() {

    private val railwayViewModel: RailwayViewModel by viewModels()
    /**
     * The factory needs an ad loader bound to this activity and its lifecycle, so the view model
     * is created through it.
     */
    private val timetableViewModel: TimeTableViewModel by viewModels {
        TimeTableViewModel.TimeTableViewModelFactory(adLoader = BusAdViewFactory(this, lifecycle))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stop's position stands in for the user's: the screen starts at its nearest station.
        val location = mutableStateOf<UserIdentity?>(UserIdentity.Fallback(Location("").apply {
            // Missing extras read as 0.0.
            latitude = intent.getDoubleExtra(EXTRA_LAT, 0.0)
            longitude = intent.getDoubleExtra(EXTRA_LON, 0.0)
        }))
        railwayViewModel.fetchData()
        railwayViewModel.clearExpiredTrainData(this)
        // Each call reads the date and clock at that moment, so a retry after midnight asks for
        // the new day. It also passes the window width in dp and the default banner height in
        // pixels for ad sizing.
        val loadTimetable = { station: railway.Station ->
            timetableViewModel.getStationTimetableResult(
                TrainHelper.formatDay(Date()),
                station.stationId,
                System.currentTimeMillis(),
                AdUnitConfig.Scenario.Default,
                getWindowWidthDp(),
                resources.getDimensionPixelSize(AdBannerView.defaultHeightRes())
            )
        }
        setContent {
            StationTimetableScreen(
                isNationWide = AppSettings.isChineseLocale(),
                location = location,
                railwayData = railwayViewModel.result.observeAsState(),
                onRetryRailwayDataClicked = railwayViewModel::fetchData,
                timetableResult = timetableViewModel.stationTimetable.observeAsState(),
                onSelectedStationChanged = loadTimetable,
                onRetryTimetableClicked = loadTimetable,
                onItemRowClicked = { TrainInfoActivity.start(this, it.trainId) },
            )
        }
    }

    companion object {
        private const val EXTRA_LAT = "lat"
        private const val EXTRA_LON = "lon"

        /**
         * Latitude comes before longitude here, the reverse of RailwayActivity.start.
         */
        fun start(context: Context, lat: Double, lon: Double) {
            context.startActivity(
                Intent(context, StationTimetableActivity::class.java).putExtra(EXTRA_LAT, lat).putExtra(EXTRA_LON, lon)
            )
        }
    }
}
