/*
 * Applies a new selection to the last published BikeData, copying it with the station's index in
 * sortedStations, or -1 when the id is -1 or absent.
 */
package com.quatador.mobile.client.android.transit.bus.bike

import androidx.lifecycle.MediatorLiveData

internal class SelectedStationObserver (
    private val data: MediatorLiveData<BikeViewModel.BikeData> ,
    private val viewModel: BikeViewModel ) {
    fun onSelectedStationChanged(integer: Int) {
        // Before any BikeData exists, the id is dropped here; the list path later reads it from
        // selectedStationIdLive.
        val sortedStations = data.value?.sortedStations ?: return
        if (viewModel.selectedStationId == integer) {
            return
        }
        viewModel.selectedStationId = integer

        var position = -1
        if (integer != -1) {
            for ((j, bikeStation) in sortedStations.withIndex()) {
                if (bikeStation.stationId == integer) {
                    position = j
                    break
                }
            }
        }
        this.data.value = data.value?.copy(currentPosition = position, selectedStationId = integer)
    }
}
