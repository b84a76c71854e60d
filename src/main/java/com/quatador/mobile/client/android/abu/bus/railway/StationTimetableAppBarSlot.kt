/*
 * Composable slot that reads the selected and nearest station states and passes the derived name,
 * chip flag and enabled flag to StationTimetableAppBar. Choosing a station only sets the shared
 * isDialogOpen flag, which StationTimetableContent reads to show the station dialog.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import railway.Region
import railway.Station
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class StationTimetableAppBarSlot(
    private val showAppBar: Boolean,
    private val regionList: List<Region>?,
    private val stationList: List<Station>?,
    private val selectedStation: MutableState<Station?>,
    private val nearestStation: MutableState<Station?>,
    private val isDialogOpen: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val stationName = getSelectedStation(selectedStation)?.name
        // The chip shows only when both stations exist and share a non-null id, because two null
        // ids would otherwise compare equal.
        val showNearestChip = showAppBar &&
            getNearestStation(nearestStation)?.stationId != null &&
            getNearestStation(nearestStation)?.stationId == getSelectedStation(selectedStation)?.stationId
        val enabled = !regionList.isNullOrEmpty() && !stationList.isNullOrEmpty()

        StationTimetableAppBar(
            currentStationName = stationName,
            showNearestChip = showNearestChip,
            enabled = enabled,
            onSelectStation = {
                setBooleanFlag(isDialogOpen, true)
            }
        )
    }
}
