/*
 * Composable that picks what the timetable screen body shows from two nested results: the railway
 * data first, then the selected station's timetable. A null result means still loading and shows a
 * loader, and a failed railway result shows a retry view wired to onRetry. Once the railway data
 * has loaded, the station dialog is also drawn whenever the shared isDialogOpen flag is true, and
 * any choice in it clears that flag.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import railway.Station
import railway.TimeTableEntry
import railway.TypeInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ui.StationDialog
import trainschedule.TrainInfoEmptyView
import kotlinx.collections.immutable.ImmutableMap
import kotlinx.collections.immutable.toImmutableList
import railway.RailwayData
import railway.Region

internal class StationTimetableContent(
    private val railwayData: State<Result<RailwayData>?>,
    private val onRetry: () -> Unit,
    private val regionList: List<Region>?,
    private val selectedStation: MutableState<Station?>,
    private val timetable: State<Result<TimeTableViewModel.StationTimetable>?>,
    private val isDialogOpen: MutableState<Boolean>,
    private val time: Long,
    private val typeMap: ImmutableMap<String, TypeInfo>,
    private val isEnabled: Boolean,
    private val onSelectEntry: (TimeTableEntry) -> Unit,
    private val onSelectStation: (Station) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val trainInfoList = railwayData.value

        if (trainInfoList == null) {
            StationTimetableLoader()
        } else if (trainInfoList.isFailure) {
            TrainInfoEmptyView(
                refresh = onRetry
            )
        } else {
            if (getBooleanFlag(isDialogOpen)) {
                // requireNotNull throws IllegalArgumentException if regionList is null while the
                // dialog flag is set.
                StationDialog(
                    regions = requireNotNull(regionList).toImmutableList(),
                    selectedStation = getSelectedStation(selectedStation),
                    onSelect = {
                        it?.let {
                            setSelectedStation(selectedStation, it)
                        }
                        setBooleanFlag(isDialogOpen, false)
                    }
                )
            }

            val stationTimetable = timetable.value

            if (stationTimetable == null) {
                StationTimetableLoader()
            } else {
                val value = stationTimetable.getOrNull()

                // getOrNull returns null on failure, so the pager renders only for a successful
                // result.
                if (value is TimeTableViewModel.StationTimetable) {
                    StationTimetablePager(
                        currentStation = getSelectedStation(selectedStation),
                        stationTimetable = value,
                        time = time,
                        typeMap = typeMap,
                        isEnabled = isEnabled,
                        onSelect = onSelectEntry
                    )
                }

                // A failed timetable draws a retry view that re-requests the current selection
                // through onSelectStation; with no selected station, retry does nothing.
                if (stationTimetable.exceptionOrNull() != null) {
                    TrainInfoEmptyView(
                        refresh = {
                            getSelectedStation(selectedStation)?.let(onSelectStation)
                        }
                    )
                }
            }
        }
    }
}
