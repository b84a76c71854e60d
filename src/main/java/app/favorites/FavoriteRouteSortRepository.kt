/*
 * Exposes favorite route groups from FavoriteRouteService as LiveData with each group's routes
 * sorted, and passes reorder requests back to that service.
 */
package app.favorites

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.quatador.mobile.client.android.abu.bus.core.favorites.route.FavoriteRouteService
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup
import com.quatador.mobile.client.android.abu.bus.model.toRouteGroup

class FavoriteRouteSortRepository {

    private val sortStore = FavoriteRouteService

    val groups: LiveData<List<RouteGroup>> = MediatorLiveData<List<RouteGroup>>().also { sorted ->
        sorted.addSource(sortStore.result) { data ->
            val liveData = data.toRouteGroup()
            // A null conversion result posts nothing, so observers keep the last sorted list.
            liveData?.let { group ->
                sorted.value = group.sortGroupRoutes()
            }
        }
    }

    private fun List<RouteGroup>.sortGroupRoutes(): List<RouteGroup> {
        return this.map {
            // Each group's routes are sorted; copy keeps the group's other fields.
            it.copy(routes = it.routes.sorted())
        }
    }
    suspend fun updateGroup(
        ids: IntArray,
        groupId: Int
    ): Result<List<RouteGroup>> {
        // The result comes straight from the service; groups changes only when the service's
        // result source emits.
        return sortStore.reorderGroupItem(ids, groupId)
    }

}
