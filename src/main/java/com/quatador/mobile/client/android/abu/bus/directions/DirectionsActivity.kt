/*
 * Starts route planning in a fixed order. The stop from the intent seeds the view model's places,
 * and a coroutine feeds each valid location update into the view model. Then the Compose screen
 * renders from that same view model. The screen's two callbacks leave this activity: one opens a
 * transit directions link, the other opens the route screen for a chosen route.
 */
package com.quatador.mobile.client.android.abu.bus.directions

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import analytics.LogSource
import app.bus.theme.BusTheme
import app.directions.DirectionScreen
import app.directions2.PlaceViewAnalytics
import app.directions2.RoutePage
import app.extensions.startActivitySafely
import app.location.LocationHelper
import app.location.LocationResult
import app.transit.Stop
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Route planning: origin, destination, time and options, then the routes (DirectionScreen with
 * DirectionsViewModel). A stop passed by the stop sheet is the destination; an unset or empty place
 * stands for the device's location (LocationHelper's last one).
 */
class DirectionsActivity : AppCompatActivity() {
    companion object {
        /**
         * The stop travels as a parcelable extra under "stop", the same key onCreate reads back.
         */
        fun start(activity: Activity, stop: Stop) {
            activity.startActivity(Intent(activity, DirectionsActivity::class.java).putExtra("stop", stop))
        }

        /** The header's date and time, e.g. "2026/12/16 (Wed)" and "08:15". */
        fun dateFormat(): DateFormat = SimpleDateFormat("yyyy/MM/dd (EEE)", Locale.getDefault())

        /**
         * Each call builds a new formatter, so no SimpleDateFormat instance, which is not
         * thread-safe, is shared between callers.
         */
        fun timeFormat(): DateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    }

    /**
     * The factory builds the view model once, and viewModels keeps it across configuration
     * changes.
     */
    private val viewModel: DirectionsViewModel by viewModels { DirectionsViewModel.Factory() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is null when the intent carries no "stop" extra, and restorePlaces receives that
        // null as it is.
        viewModel.restorePlaces(IntentCompat.getParcelableExtra(intent, "stop", Stop::class.java))
        lifecycleScope.launch {
            // The collection runs in lifecycleScope, so it stops when the activity is destroyed;
            // results that are not ValidLocation are dropped.
            LocationHelper.getLocationUpdates(true, "directions", applicationContext).collect {
                if (it is LocationResult.ValidLocation) viewModel.onLocationChanged(it.location)
            }
        }
        setContent {
            BusTheme {
                // The map lambda's parameters come as lat, dstLat, lng, dstLng, and the link
                // regroups them into pairs. For example, (25.0, 25.1, 121.5, 121.6) gives
                // origin=25.0,121.5 and destination=25.1,121.6.
                DirectionScreen(
                    PlaceViewAnalytics(RoutePage.DirectionPage(true)),
                    PlaceViewAnalytics(RoutePage.DirectionPage(false)),
                    System.currentTimeMillis(),
                    LogSource.RoutePlanning,
                    openGoogleMap = { lat, dstLat, lng, dstLng ->
                        startActivitySafely(Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://www.google.com/maps/dir/?api=1&origin=$lat,$lng&destination=$dstLat,$dstLng&travelmode=transit"
                        )))
                    },
                    gotoRouteActivity = { RouteActivityV2.start(this, it) }
                )
            }
        }
    }
}
