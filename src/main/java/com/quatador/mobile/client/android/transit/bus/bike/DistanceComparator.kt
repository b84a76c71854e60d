/*
 * Orders stations by ascending distance from the map; a station missing from the map has a null
 * distance and sorts first.
 */
package com.quatador.mobile.client.android.transit.bus.bike

import app.transit.BikeStation

internal class DistanceComparator(private val map: Map<Int, Int>) : Comparator<BikeStation> {
    override fun compare(a: BikeStation, b: BikeStation): Int {
        val numberA = map[a.stationId]
        val numberB = map[b.stationId]
        return compareValues(numberA, numberB)
    }
}
