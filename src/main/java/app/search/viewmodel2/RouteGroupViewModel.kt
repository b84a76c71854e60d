/*
 * Turns the repository's route-group preference stream into two views: a list of group ids with
 * names, and a sparse array from group id to a LiveData of that group's favorite routes. The
 * mediator's callback rebuilds both on each loaded result, so the array's contents change only
 * when that callback runs.
 */
package app.search.viewmodel2

import app.repository.RouteGroupRepository
import androidx.collection.SparseArrayCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.favorite.viewmodel.RouteGroupModel
import app.transit.FavoriteRoute
import app.transit.Route
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus

internal class RouteGroupViewModel(
    private val repository: RouteGroupRepository = RouteGroupRepository()
) {
    private val preferenceResult: LiveData<PreferenceResult<List<RouteGroup>>> = repository.getRouteGroups()
    private var groups: List<RouteGroupModel> = emptyList()

    private val groupsLiveData = MediatorLiveData<List<RouteGroupModel>>().apply {
        addSource(preferenceResult) { result ->
            if (result == null || result.status != PreferenceStatus.Loaded) return@addSource
            val data = result.data
            // Groups missing an id or a name are left out of this list. A group with id 5 and no
            // name is still given a routes entry below, because that loop checks only the id.
            val groupList = data.mapNotNull { group ->
                val id = group.id ?: return@mapNotNull null
                val name = group.name ?: return@mapNotNull null
                RouteGroupModel(id, name)
            }
            // keySet builds a new set, so removing from it does not change the sparse array. It
            // ends up holding only the ids that are absent from this result.
            val knownGroupIds = routesByGroup.keySet()
            for (item in data) {
                val groupId = item.id ?: continue
                val routes = item.routes.map { FavoriteRoute(it, true) }
                // An existing LiveData is reused so that observers of a group's routes keep their
                // subscription, and only new ids get a new instance.
                val liveData = routesByGroup.get(groupId) as? MutableLiveData<List<FavoriteRoute>>
                    ?: MutableLiveData()
                liveData.value = routes
                routesByGroup.put(groupId, liveData)
                knownGroupIds.remove(groupId)
            }
            // Example: known ids {1, 2, 3} and loaded ids {1, 3} leave {2}, so group 2's entry is
            // dropped.
            for (staleGroupId in knownGroupIds) {
                routesByGroup.remove(staleGroupId)
            }
            // An unchanged list is not emitted again, except an empty one. Loading [] when groups
            // is already [] sets the value again.
            if (groups != groupList || groupList.isEmpty()) {
                value = groupList
                groups = groupList
            }
        }
    }

    private var routesByGroup = SparseArrayCompat<LiveData<List<FavoriteRoute>>>()

    fun getGroups(): LiveData<List<RouteGroupModel>> = groupsLiveData
    fun getPreferenceResult(): LiveData<PreferenceResult<List<RouteGroup>>> = preferenceResult
    fun getRoutesByGroup(): SparseArrayCompat<LiveData<List<FavoriteRoute>>> = routesByGroup
    fun getGroupIds(): List<Int> = repository.getGroupIds()
    fun getRouteIds(): List<Route> = repository.getRoutes()
}
