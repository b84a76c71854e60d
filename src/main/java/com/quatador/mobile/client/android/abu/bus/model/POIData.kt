package com.quatador.mobile.client.android.abu.bus.model

import app.transit.Stop

/**
 * A place search result: a point of interest, an address or a bus stop. It is also kept in the
 * search history as JSON.
 */
data class POIData(
    val name: String,
    val address: String,
    val type: Type,
    val lat: Double = 0.0,
    val lon: Double = 0.0
) {
    enum class Type {
        TYPE_POI,
        TYPE_ADDRESS,
        TYPE_STOP
    }

    companion object {
        fun create(stop: Stop): POIData = POIData(stop.stopName, "", Type.TYPE_STOP, stop.lat, stop.lon)
    }
}
