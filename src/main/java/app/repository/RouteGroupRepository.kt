/*
 * Wraps FavoriteRouteService for route search. Group listings come from the service's result
 * LiveData, and each change goes through a suspend call that returns a Result.
 */
package app.repository

import androidx.lifecycle.LiveData
import app.transit.Route
import com.quatador.mobile.client.android.abu.bus.core.favorites.route.FavoriteRouteService
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.toRouteGroup

/**
 * The favourite route groups of route search: those of FavoriteRouteService, on the device or on
 * the preference server.
 */
class RouteGroupRepository(private val service: FavoriteRouteService = FavoriteRouteService) {

    fun getRouteGroups(): LiveData<PreferenceResult<List<RouteGroup>>> = service.result

    /**
     * Reads the current LiveData value synchronously. Before a value exists it returns an empty
     * list, and groups whose id is null are dropped.
     */
    fun getGroupIds(): List<Int> = service.result.value?.toRouteGroup().orEmpty().mapNotNull { it.id }

    fun getRoutes(): List<Route> = service.getAllRoutes()

    suspend fun addRouteToGroup(route: Route, groupId: Int): Result<List<RouteGroup>> = service.addItem(route, groupId)

    /**
     * A new group of the given name holding the route.
     */
    suspend fun addRouteToDefaultGroup(route: Route, defaultGroupName: String): Result<List<RouteGroup>> =
        createGroup(defaultGroupName).fold({ addRouteToGroup(route, it) }, { Result.failure(it) })

    /**
     * Result.map rethrows anything thrown in its transform, so a created group with a null id
     * throws IllegalStateException out of this call instead of becoming a failed Result.
     */
    suspend fun createGroup(name: String): Result<Int> = service.createGroup(name).map { checkNotNull(it.id) }

    suspend fun removeRouteFromGroup(route: Route, groupId: Int): Result<List<RouteGroup>> = service.removeItem(route, groupId)

    suspend fun reload(): Result<List<RouteGroup>> = service.reload()
}
