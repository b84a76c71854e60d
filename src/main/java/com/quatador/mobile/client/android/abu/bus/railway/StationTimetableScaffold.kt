/*
 * Holds the state and callbacks for a station timetable screen and renders them inside a banner
 * column. Content passes every constructor value unchanged to StationTimetableScaffoldContent, so
 * the caller keeps ownership of the State holders and callbacks.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import app.bus.ui.BusBannerColumn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import maps.StableMap
import railway.RailwayData
import app.config.ScaffoldConfig
import railway.Region
import railway.Station
import railway.TimeTableEntry
import railway.TypeInfo

internal class StationTimetableScaffold(
        private val itemsState: State<Result<RailwayData>?>,
        private val onRetry: () -> Unit,
        private val entries: List<Region>,
        private val selectedState: MutableState<Station?>,
        private val pagedRows: State<Result<StationTimetableModel.StationTimetable>?>,
        private val isRefreshing: MutableState<Boolean>,
        private val timestamp: Long,
        private val labelMap: StableMap<String?, TypeInfo>?,
        private val showHeader: Boolean,
        private val onItemClick: (TimeTableEntry?) -> Unit,
        private val onFilterChange: (Station?) -> Unit
) {

    @Composable
    fun Content(it: PaddingValues) {
        // A default ScaffoldConfig is built anew on each composition.
        BusBannerColumn(
            config = ScaffoldConfig()
        ) {
            // selectedState goes down as the parameter named selected, and the MutableState itself
            // is passed rather than its value, so the content gets a writable holder instead of a
            // snapshot of the station.
            StationTimetableScaffoldContent(
                itemsState = itemsState,
                onRetry = onRetry,
                entries = entries,
                selected = selectedState,
                pagedRows = pagedRows,
                isRefreshing = isRefreshing,
                showHeader = showHeader,
                timestamp = timestamp,
                labelMap = labelMap,
                onItemClick = onItemClick,
                onFilterChange = onFilterChange
            )
        }
    }
}
