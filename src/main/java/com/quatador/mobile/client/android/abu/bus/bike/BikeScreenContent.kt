/*
 * Adapts BikeTopAppBar into a no-argument composable value built from the current map-layer and
 * station-display settings and their selection callbacks.
 */
package com.quatador.mobile.client.android.abu.bus.bike

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.settings.SettingsHelper.BikeMapDisplayLayer
import app.settings.SettingsHelper.BikeStationDisplay

class BikeScreenContent(
    private val mapLayer: State<BikeMapDisplayLayer?>,
    private val stationDisplay: State<BikeStationDisplay?>,
    private val onMapLayerSelected: (BikeMapDisplayLayer) -> Unit,
    private val onStationDisplaySelected: (BikeStationDisplay) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading both value properties here makes this recompose when either setting changes, and
        // either value may be null.
        BikeTopAppBar(
            mapLayer.value,
            stationDisplay.value,
            onMapLayerSelected,
            onStationDisplaySelected
        )
    }
}
