/*
 * Keeps the user's favorite routes in named groups, stored either on the device or on a server
 * depending on the delegate that createDelegate picks. The local delegate edits a FavoritesStore
 * in place, then saves it and rebuilds a RouteGroup list from it. The remote delegate sends each
 * change to a RouteGroupApi client first and then patches its cached group list, reloading the
 * whole list from the server when the cache no longer matches. Each change returns the group list
 * as it stands afterwards. getAllRoutes reads routes only from a result whose status is Loaded.
 */
package com.quatador.mobile.client.android.abu.bus.core.favorites.route

import app.api.MigrationStatusApi
import app.api.RouteGroupApi
import app.context.ContextHolder
import app.favorites3.FavoriteService
import app.favorites3.FavoriteService.FavoriteDelegate
import app.favorites3.FavoritesStore
import app.transit.Route
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.GroupItem
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.RemoteRouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.remote.toRouteGroups
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus

object FavoriteRouteService : FavoriteService<RouteGroup, Route>() {
    init {
        updating = false
    }

    override fun createDelegate(remote: Boolean): FavoriteDelegate<RouteGroup, Route> {
        // A true flag selects the server-backed delegate; otherwise edits go to the on-device
        // store.
        return if (remote) FavoriteRouteRemoteDelegate() else LocalRouteDelegate()
    }

    class LocalRouteDelegate : FavoriteDelegate<RouteGroup, Route>() {
        override val typeName: String = "local route"

        private val context = ContextHolder.context

        private val store = FavoritesStore.init(context)

        /**
         * Creates nothing here: it only saves and returns the groups already in the store.
         */
        override suspend fun createEmptyGroup(): List<RouteGroup> = getSnapshot()

        override suspend fun reorderGroupItem(itemIds: IntArray, groupId: Int): List<RouteGroup> {
            val group = store.getRouteGroups().firstOrNull { it.id == groupId }
                    ?: throw PreferenceException("cannot find group for id $groupId", ErrorCode.RouteGroupNotFound)
            // itemIds holds positions in the current route list, not ids. For example, [2, 0, 1]
            // moves the old third route to the front, and a position out of range throws.
            group.setRoutes(itemIds.map {
                group.routes[it]
            })

            return getSnapshot()
        }

        override suspend fun createGroup(name: String): Pair<List<RouteGroup>, RouteGroup> {
            val g = store.createRouteGroup(name)

            // The returned group is built from the stored group's id and name and has no routes
            // yet.
            return Pair(getSnapshot(), RouteGroup(routes = emptyList(), id = g.id, name = g.name))
        }

        override suspend fun addItem(item: Route, groupId: Int): List<RouteGroup> {
            // The lookup only confirms the group exists, so an unknown id throws before the store
            // changes.
            store.getRouteGroups().firstOrNull { it.id == groupId }
                    ?: throw createGroupNotFoundException(groupId)

            store.addRouteObject(item, groupId)

            return getSnapshot()
        }

        override suspend fun removeItem(item: Route, groupId: Int): List<RouteGroup> {
            val group = store.getRouteGroups().firstOrNull { it.id == groupId }
                    ?: throw createGroupNotFoundException(groupId)

            // Every route with the same routeKey is removed. filter builds a separate list first,
            // so the removals do not touch the list being iterated.
            val result = group.routes.filter { it.routeKey == item.routeKey }.also {
                it.forEach { r -> group.removeRoute(r) }
            }.isNotEmpty()

            // When nothing matched, this throws without saving the store.
            return if (result) getSnapshot() else throw createRouteNotFoundException(item.routeKey)
        }

        // Persists the store, refreshes it and returns a copy of its route groups
        private fun getSnapshot(): List<RouteGroup> {
            store.save()
            store.refreshStopNames(context)
            return store.getRouteGroups().map { g ->
                RouteGroup(routes = g.routes, id = g.id, name = g.name)
            }
        }
    }

    /**
     * The cached groups start empty and are filled only by createEmptyGroup or a reload.
     */
    class FavoriteRouteRemoteDelegate(private val client: RouteGroupApi = MigrationStatusApi) : FavoriteDelegate<RouteGroup, Route>() {
        override val typeName: String = "remote route"

        private var groups: MutableList<RouteGroup> = mutableListOf()

        private suspend fun reloadDueToDataNotSync() {
            // Replaces the whole cache with the server's current groups.
            groups = createEmptyGroup().toMutableList()
        }

        override suspend fun removeItem(item: Route, groupId: Int): List<RouteGroup> {
            // The server call comes first, so if it throws, the cache keeps its old contents.
            client.deleteRouteItem(groupId, item.remoteRoutePrefId)

            groups.findIndexOfGroup(groupId).also { index ->
                if (index != -1) {
                    groups[index].let { group ->
                        group.routes.indexOfFirst { it.routeKey == item.routeKey }.also { routeIndex ->
                            if (routeIndex != -1) {
                                // Only the first route with a matching routeKey is dropped, and
                                // the group is replaced with a new RouteGroup instead of being
                                // edited.
                                groups[index] = RouteGroup(id = group.id, name = group.name, routes = group.routes.toMutableList().apply {
                                    removeAt(routeIndex)
                                }.toList())
                            } else {
                                reloadDueToDataNotSync()
                            }
                        }
                    }
                } else {
                    reloadDueToDataNotSync()
                }
            }

            return groups
        }

        override suspend fun addItem(item: Route, groupId: Int): List<RouteGroup> {
            // The id returned by the server becomes the route's remoteRoutePrefId, which
            // removeItem later sends back to delete it.
            client.addRouteItem(RemoteRouteGroup.RouteGroups.Route(name = item.routeName,
                    routeKey = item.routeKey), groupId).let { remoteItem ->
                val index = groups.findIndexOfGroup(groupId)
                val id = remoteItem.id

                // A missing cached group or a null server id both mean the cache is out of step,
                // so it is reloaded.
                if (index != -1 && id != null) {
                    groups[index].let { group ->
                        groups[index] = group.copy(routes = group.routes.toMutableList().apply {
                            add(item.copy(remoteRoutePrefId = id))
                        })
                    }
                } else {
                    // data do not sync, re-pull from server
                    reloadDueToDataNotSync()
                }
            }

            return groups
        }

        private fun List<RouteGroup>.findIndexOfGroup(groupId: Int): Int = indexOfFirst { it.id == groupId }

        override suspend fun createGroup(name: String): Pair<List<RouteGroup>, RouteGroup> {
            // Sends a GroupItem with a null id and appends the group the server returns to the
            // cache.
            client.updateGroupItem(GroupItem(name = name, id = null)).let { result ->
                val group = RouteGroup(id = result.id, name = result.name, routes = emptyList())
                groups.add(group)

                return Pair(groups, group)
            }
        }

        override suspend fun createEmptyGroup(): List<RouteGroup> {
            // Fetches every group from the server and makes that list the new cache.
            val result = toRouteGroups(client.getRouteGroups(), ContextHolder.context)
            groups = result.toMutableList()
            return result
        }

        override suspend fun reorderGroupItem(itemIds: IntArray, groupId: Int): List<RouteGroup> {
            groups.findIndexOfGroup(groupId).let { index ->
                if (index == -1) {
                    // A missing group throws here, while addItem and removeItem reload the cache
                    // instead.
                    throw PreferenceException("cannot found group for id $groupId", ErrorCode.RouteGroupNotFound)
                }

                groups[index].let { group ->
                    val remoteGroup = RemoteRouteGroup.RouteGroups(group.id, group.name
                            ?: "", itemIds.map {
                        // Positions map to cached routes. For example, [1, 0] sends the second
                        // route first, and each route carries its group id and remote id.
                        group.routes[it].let { r ->
                            RemoteRouteGroup.RouteGroups.Route(name = r.routeName, groupId = group.id, id = r.remoteRoutePrefId, routeKey = r.routeKey)
                        }
                    })

                    // The server is updated before the cache, so if this call fails, the cached
                    // order is left as it was.
                    client.updateRouteGroups(remoteGroup, groupId)

                    groups[index] = group.copy(routes = itemIds.map { group.routes[it] })

                    return groups
                }
            }
        }
    }

    /**
     * Returns an empty list when the result is not Loaded or holds no data. Two groups with 2 and
     * 3 routes give 5 routes in group order.
     */
    fun getAllRoutes(): List<Route> = if ((result.value as? PreferenceResult<List<RouteGroup>>)?.status == PreferenceStatus.Loaded) {
        (result.value as? PreferenceResult<List<RouteGroup>>)?.data?.map { it.routes }?.flatten() ?: emptyList()
    } else {
        emptyList()
    }

    /**
     * Both delegates use this builder for unknown group ids.
     */
    fun createGroupNotFoundException(groupId: Int): PreferenceException = PreferenceException("RouteGroup with Id $groupId not found", ErrorCode.RouteGroupNotFound)

    fun createRouteNotFoundException(routeKey: Int): PreferenceException = PreferenceException("Route with routeKey: $routeKey not found", ErrorCode.RouteNotFound)
}
