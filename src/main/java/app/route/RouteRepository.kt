/*
 * Loads a route on the IO dispatcher, trying a copy of the bus database first and the remote route
 * file second. Any exception thrown along the way is returned as a failed Result.
 */
package app.route

import android.content.Context
import android.database.SQLException
import app.api.BusTrackerApi
import app.api2.RouteRetrofit
import app.context.ContextHolder
import app.theme.ThemeAccessor
import app.notifications.BusDatabase
import app.transit.Route
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.withContext

class RouteRepository(private val busDataService: BusTrackerApi = RouteRetrofit.api, private val applicationContext: Context = ContextHolder.context, private val datas: BusDatabase = BusDatabase) {
    suspend fun fetchRoute(routeKey: Int, zh: Boolean): Result<Route> = withContext(ThemeAccessor.getIoDispatcher()) {
        try {
            // the local copy wins; the remote file is only fetched when the route is not stored locally
            fetchRouteLocal(datas, applicationContext, routeKey)?.let { Result.success(it) } ?:
            fetchRouteRemote(busDataService, routeKey, zh)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Fetches the route's line straight from the service, with no local lookup and no Result
     * wrapping.
     */
    suspend fun fetchRouteLine(routeKey: Int) = busDataService.getBusLine(routeKey)
}

/**
 * Looks up the route in a database copy that use closes, then fills each path's stop list by route
 * key and path id. A null pathList becomes an empty list, and a missing route or an SQLException
 * while reading stops gives null.
 */
private fun fetchRouteLocal(datas: BusDatabase, applicationContext: Context, routeKey: Int) = datas.openBusDatabaseCopy(applicationContext).use { ds ->
    val route = datas.findRouteByKey(ds, routeKey)
    try {
        val pathList = route?.pathList?.map { p -> p.copy(stopList = datas.findPathStops(ds, routeKey, p.pathId).toImmutableList()) }
        route?.copy(pathList = (pathList ?: emptyList()).toImmutableList())
    } catch (e: SQLException) {
        null
    }
}

/**
 * Passes the language code "zh" when zh is true and "en" otherwise.
 */
private suspend fun fetchRouteRemote(busDataService: BusTrackerApi, routeKey: Int, zh: Boolean) = busDataService.getRouteFile(
        routeKey, if (zh) "zh" else "en"
)
