/*
 * Wraps the route-group repository in suspending calls that pass their arguments through unchanged
 * and return the repository's Result as is, so callers handle failures themselves. Adding,
 * removing and reloading return a list of route groups, and createGroup returns an Int id for the
 * new group.
 */
package app.search.viewmodel2

import app.repository.RouteGroupRepository
import app.transit.Route
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup

internal class RouteGroupManageUseCase(
    private val repository: RouteGroupRepository = RouteGroupRepository()
) {
    suspend fun addRouteToGroup(route: Route, groupId: Int): Result<List<RouteGroup>> =
        repository.addRouteToGroup(route, groupId)

    /**
     * The target group is named by the caller's string here, not picked by id.
     */
    suspend fun addRouteToDefaultGroup(route: Route, defaultGroupName: String): Result<List<RouteGroup>> =
        repository.addRouteToDefaultGroup(route, defaultGroupName)

    suspend fun createGroup(name: String): Result<Int> = repository.createGroup(name)

    suspend fun removeRouteFromGroup(route: Route, groupId: Int): Result<List<RouteGroup>> =
        repository.removeRouteFromGroup(route, groupId)

    suspend fun reload(): Result<List<RouteGroup>> = repository.reload()
}
