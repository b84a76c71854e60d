/*
 * Turns a picked index into the station-display constant at that position in declaration order.
 */
package com.quatador.mobile.client.android.abu.bus.bike

import app.settings.SettingsHelper.BikeStationDisplay

class StationDisplayIndexCallback(
    private val onSelected: (BikeStationDisplay) -> Unit,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // An index outside the enum's range throws.
        onSelected.invoke(BikeStationDisplay.values()[index])
    }
}
