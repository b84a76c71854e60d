/*
 * Renders one row of a lazy list of bike stations by index. It marks the selected station and
 * draws a divider below every row except the last.
 */
package com.quatador.mobile.client.android.abu.bus.bike

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.transit.bus.bike.BikeViewModel.BikeData
import app.transit.BikeStation

class BikeSheetItem(
    private val bikeData: BikeData,
    private val isExpanded: Boolean,
    private val onStationClick: (BikeStation) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie within sortedStations, so the list's item count has to equal
        // sortedStations.size, or this line throws.
        val station = bikeData.sortedStations[index]
        BikeStationItemRow(
            isExpanded,
            station,
            station.stationId == bikeData.selectedStationId,
            bikeData.distanceMap,
            onStationClick
        )
        // Divider between rows, none after the last one
        if (index != bikeData.sortedStations.lastIndex) {
            // With three stations, indices 0 and 1 get a divider and index 2 does not.
            Divider(color = Color(0xFFE0E0E0), thickness = 1.dp)
        }
    }
}
