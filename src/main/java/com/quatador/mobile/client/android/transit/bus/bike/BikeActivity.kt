/*
 * Opens the bike stations screen around one place. The place is either the stop coordinates passed
 * to start(context, lat, lon) or, without them, the last known location, which is then kept
 * current. That place seeds the view model through its factory and the user marker through
 * userLocation, a Compose state that later location updates change. Station display and map layer
 * choices go from the screen to the view model and come back as flows collected into state.
 * Markers come from one BikeStationIconFactory, which is kept in step with the display choice and
 * the map width.
 */
package com.quatador.mobile.client.android.transit.bus.bike

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import app.activity2.BaseActivity
import app.bike.BikeStationIconFactory
import app.extensions.launchSafely
import app.location.LocationHelper
import app.settings.AppSettings
import app.settings.SettingsHelper
import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.bike.BikeScreen

/**
 * The bike stations screen: the map and the sheet of stations nearest first (the composables of
 * abu/bus/bike/BikeActivity.kt), fed by BikeViewModel, which polls the bike feed while it lives.
 */
class BikeActivity : BaseActivity() {

    /** The place given by the caller (a stop), else the user's last location. */
    private val location by lazy {
        // The lat extra alone decides between the two cases. This lazy value is first read in
        // onCreate, and both the view model factory and the user marker start from it.
        if (!intent.hasExtra(EXTRA_LAT)) LocationHelper.lastLocationOrDefault
        else Location("stop").apply {
            latitude = intent.getDoubleExtra(EXTRA_LAT, 0.0)
            longitude = intent.getDoubleExtra(EXTRA_LON, 0.0)
        }
    }
    private val viewModel: BikeViewModel by viewModels {
        BikeViewModel.BikeViewModelFactory(location, SettingsHelper(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val userLocation = mutableStateOf(LatLng(location.latitude, location.longitude))
        val isChinese = AppSettings.isChineseLocale()
        // The factory is built with the display value current before setContent. The marker
        // callback below copies in the latest value on each call, so a display change reaches
        // every icon made after it.
        val iconFactory = BikeStationIconFactory(this, isChinese, viewModel.stationDisplayFlow.value)
        setContent {
            val stationDisplay = viewModel.stationDisplayFlow.collectAsState()
            BikeScreen(
                userLocation = userLocation,
                isMyLocationEnabled = mutableStateOf(LocationHelper.hasLocationPermission(this)),
                bikeDataState = viewModel.bikeData.observeAsState(),
                isEnglish = !isChinese,
                markerIconCreator = { station, isSelected ->
                    iconFactory.bikeStationDisplay = stationDisplay.value
                    iconFactory.getIcon(station, isSelected)
                },
                bikeMapDisplayLayerState = viewModel.mapLayerFlow.collectAsState(),
                bikeStationDisplayState = stationDisplay,
                onMapDisplayLayerChanged = viewModel::setMapDisplayLayer,
                onStationDisplayChanged = viewModel::setStationDisplay,
                onMapReady = {},
                onMapSizeChanged = { iconFactory.maxTextWidth = it.width },
                onBikeStationSelected = { viewModel.selectStation(it?.stationId ?: -1) }
            )
        }
        viewModel.startListing()
        // Updates are followed only when no place was passed in and the location permission is
        // held; a screen opened at a stop stays on that stop.
        if (!intent.hasExtra(EXTRA_LAT) && LocationHelper.hasLocationPermission(this)) {
            // The collection runs in the activity's lifecycleScope.
            lifecycleScope.launchSafely {
                LocationHelper.getLocationUpdates(false, TAG, applicationContext).collect {
                    // Updates that give no Location are skipped. Each other update moves both the
                    // view model's origin and the user marker.
                    it.asLocation()?.let { newLocation ->
                        viewModel.updateLocation(newLocation)
                        userLocation.value = LatLng(newLocation.latitude, newLocation.longitude)
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "BikeActivity"
        private const val EXTRA_LAT = "lat"
        private const val EXTRA_LON = "lon"

        fun start(context: Context) {
            context.startActivity(Intent(context, BikeActivity::class.java))
        }

        /** Opens the stations nearest first from the given place. */
        fun start(context: Context, lat: Double, lon: Double) {
            context.startActivity(Intent(context, BikeActivity::class.java).putExtra(EXTRA_LAT, lat).putExtra(EXTRA_LON, lon))
        }
    }
}
