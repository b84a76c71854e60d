/*
 * Turns the favourites kept on the device into one RemotePreference for upload. readFromLocal
 * reads stop and route groups from FavoritesStore and tracked buses from BusStore. It maps each of
 * them into the remote group types. Every group id is left null, the value used for groups the
 * server has not created.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference

import android.content.Context
import app.favorites3.FavoritesStore
import app.res.R
import app.storage.BusStore
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteBusGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteRouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteStopGroup

/**
 * All favourites of one user: stop groups, route groups and bus groups.
 */
data class RemotePreference(
    val stop: RemoteStopGroup,
    val route: RemoteRouteGroup,
    val bus: RemoteBusGroup
)

/**
 * Builds the preference to upload from the favourites kept on the device: the stop and route
 * groups of favorites.xml and the tracked buses, which form a single bus group.
 */
fun readFromLocal(context: Context): RemotePreference {
    val store = FavoritesStore.init(context)
    /**
     * Local group order and names are kept. Each stop copies its name, routeKey, pathId and stopId
     * from the local entry.
     */
    val stopGroups = store.getGroups().map { group ->
        RemoteStopGroup.StopGroups(
            id = null,
            name = group.name,
            stops = group.entries.map { entry ->
                RemoteStopGroup.StopGroups.Stop(
                    name = entry.stop.stopName,
                    routeKey = entry.stop.routeKey,
                    pathId = entry.stop.pathId,
                    stopId = entry.stop.stopId
                )
            }
        )
    }
    /**
     * Each route keeps only its name and routeKey. groupId and id keep their null defaults.
     */
    val routeGroups = store.getRouteGroups().map { group ->
        RemoteRouteGroup.RouteGroups(
            id = null,
            name = group.name,
            routes = group.routes.map { route ->
                RemoteRouteGroup.RouteGroups.Route(name = route.routeName, routeKey = route.routeKey)
            }
        )
    }
    val busStore = BusStore(context)
    /**
     * The buses are read only after load has run. A null list from getBuses becomes an empty one.
     */
    busStore.load()
    val buses = busStore.getBuses().orEmpty().map { localBus ->
        RemoteBusGroup.BusGroup.Bus(localBus.alias, localBus.licensePlate)
    }
    /**
     * There is always exactly one bus group, titled with the favourites string, even when no bus
     * is tracked. busCount and totalBuses both equal the bus count, so 3 tracked buses give 3 and
     * 3.
     */
    val busGroups = listOf(
        RemoteBusGroup.BusGroup(
            title = context.getString(R.string.favorite_title),
            buses = buses,
            busCount = buses.size,
            totalBuses = buses.size
        )
    )
    /**
     * Each total is the size of its list, so the bus total is always 1.
     */
    return RemotePreference(
        RemoteStopGroup(stopGroups, stopGroups.size),
        RemoteRouteGroup(routeGroups, routeGroups.size),
        RemoteBusGroup(busGroups, busGroups.size)
    )
}
