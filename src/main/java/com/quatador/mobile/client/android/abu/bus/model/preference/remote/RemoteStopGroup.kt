/*
 * Stop favourites in the shape the preference API uses. total counts the stop groups.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference.remote

/**
 * The favourite stop groups of the preference API.
 */
data class RemoteStopGroup(
    val stopGroups: List<StopGroups>,
    val total: Int
) {
    data class StopGroups(
        val id: Int?,
        val name: String,
        val stops: List<Stop>
    ) {
        /**
         * readFromLocal copies name, routeKey, pathId and stopId straight from each local
         * favourite entry.
         */
        data class Stop(
            val name: String,
            val routeKey: Int,
            val pathId: Int,
            val stopId: Int
        )
    }
}
