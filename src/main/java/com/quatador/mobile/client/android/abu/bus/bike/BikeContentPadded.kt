/*
 * Adapts the bike map into a composable value that takes PaddingValues, so it can be handed to a
 * slot expecting that lambda type. The constructor captures settings, location, data and
 * callbacks, and each invoke call forwards them to BikeMap in one fixed positional order.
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

class BikeContentPadded(
    private val mapLayer: State<BikeMapDisplayLayer?>,
    private val stationDisplay: State<BikeStationDisplay?>,
    private val showDetails: State<Boolean?>,
    private val location: State<LatLng?>,
    private val sheetHeight: Float,
    private val onStationToggle: (BikeStation, Boolean) -> CookieCallback,
    private val onRefresh: () -> Unit,
    private val onMapSizeChanged: (IntSize) -> Unit,
    private val bikeData: State<BikeData?>,
    private val onStationClick: (BikeStation) -> Unit,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(paddingValues: PaddingValues) {
        // Only bikeData is read here through value, so this composable recomposes when the bike
        // data changes. The other State holders are passed down unread, so this wrapper itself
        // does not recompose when they change.
        BikeMap(
            mapLayer,
            stationDisplay,
            showDetails,
            location,
            sheetHeight,
            onStationToggle,
            onRefresh,
            onMapSizeChanged,
            bikeData.value,
            onStationClick,
        )
    }
}
