package com.quatador.mobile.client.android.abu.bus.model.preference.remote

import android.content.Context
import app.notifications.BusDatabase
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup

/**
 * The favourite route groups of the preference API.
 */
data class RemoteRouteGroup(
    val routeGroups: List<RouteGroups>,
    val total: Int
) {
    data class RouteGroups(
        val id: Int?,
        val name: String,
        val routes: List<Route>
    ) {
        /**
         * id is assigned by the server; groupId names the group that holds the route.
         */
        data class Route(
            val name: String,
            val routeKey: Int,
            val groupId: Int? = null,
            val id: Int? = null
        )
    }
}

/**
 * Fills in each remote route from the bus database by its routeKey. A route the database does not
 * know becomes a placeholder. The server's item id is kept as remoteRoutePrefId.
 */
fun toRouteGroups(remote: RemoteRouteGroup, context: Context): List<RouteGroup> =
    BusDatabase.openBusDatabase(context).use { db ->
        remote.routeGroups.map { group ->
            RouteGroup(
                id = group.id,
                name = group.name,
                routes = group.routes.map { item ->
                    (BusDatabase.findRouteOrAirport(db, item.routeKey) ?: app.transit.Route.createPlaceholder(item.routeKey))
                        .copy(remoteRoutePrefId = item.id ?: 0)
                }
            )
        }
    }
