/*
 * Suspending operations on a user's remote route groups: adding and fetching route items, updating
 * groups and deleting items.
 */
package app.api

import com.quatador.mobile.client.android.abu.bus.model.preference.GroupItem
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteRouteGroup
import retrofit2.Response

interface RouteGroupApi {
    suspend fun addRouteItem(routeItem: RemoteRouteGroup.RouteGroups.Route, groupId: Int): RemoteRouteGroup.RouteGroups.Route

    suspend fun updateGroupItem(groupItem: GroupItem): GroupItem

    /**
     * This returns the raw Response, so success depends on the HTTP status that the caller checks.
     */
    suspend fun deleteRouteItem(groupId: Int, itemId: Int): Response<Void>

    suspend fun getRouteGroups(): RemoteRouteGroup

    suspend fun updateRouteGroups(
        groupItem: RemoteRouteGroup.RouteGroups,
        groupId: Int
    ): RemoteRouteGroup.RouteGroups
}
