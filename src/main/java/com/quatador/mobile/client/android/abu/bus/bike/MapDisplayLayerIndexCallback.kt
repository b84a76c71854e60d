/*
 * Turns a picked index into the map-layer constant at that position in declaration order.
 */
package com.quatador.mobile.client.android.abu.bus.bike

import app.settings.SettingsHelper.BikeMapDisplayLayer

class MapDisplayLayerIndexCallback(
    private val onSelected: (BikeMapDisplayLayer) -> Unit,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // An index outside the enum's range throws.
        onSelected.invoke(BikeMapDisplayLayer.values()[index])
    }
}
