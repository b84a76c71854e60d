/*
 * Handles a location result for one station by calling setFlagOn with false on the shared flag,
 * then reporting the station as clicked. It always returns false.
 */
package com.quatador.mobile.client.android.abu.bus.bike

import androidx.compose.runtime.MutableState
import maps.LocationResult2
import app.transit.BikeStation

class ResetAndInvokeCallback(
    private val onStationClick: (BikeStation) -> Unit,
    private val station: BikeStation,
    private val flag: MutableState<Boolean>,
) : (LocationResult2) -> Boolean {
    override fun invoke(unit: LocationResult2): Boolean {
        setFlagOn(flag, false)
        onStationClick.invoke(station)
        return false
    }
}
