/*
 * Adapts BikeContent into a composable value that takes PaddingValues. It captures screen state
 * and callbacks once at construction and forwards them on each invoke. Its constructor order
 * differs from that of BikeContentPadded, so arguments have to be matched by position against
 * BikeContent's parameters rather than copied from the other class.
 */
package com.quatador.mobile.client.android.abu.bus.bike

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize
import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.transit.bus.bike.BikeModel.BikeData
import maps.CookieCallback
import app.settings.SettingsHelper.BikeMapDisplayLayer
import app.settings.SettingsHelper.BikeStationDisplay
import app.transit.BikeStation

class BikeScreenScaffoldContent(
    private val location: State<LatLng?>,
    private val showDetails: State<Boolean?>,
    private val bikeData: State<BikeData?>,
    private val isExpanded: Boolean,
    private val onStationToggle: (BikeStation, Boolean) -> CookieCallback,
    private val mapLayer: State<BikeMapDisplayLayer?>,
    private val stationDisplay: State<BikeStationDisplay?>,
    private val onRefresh: () -> Unit,
    private val onMapSizeChanged: (IntSize) -> Unit,
    private val onStationClick: (BikeStation) -> Unit,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(paddingValues: PaddingValues) {
        // Every State is passed unread, so this invoke subscribes to none of them, and any reads
        // happen further down.
        BikeContent(
            location,
            showDetails,
            bikeData,
            isExpanded,
            onStationToggle,
            mapLayer,
            stationDisplay,
            onRefresh,
            onMapSizeChanged,
            onStationClick,
        )
    }
}
