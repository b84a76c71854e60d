/*
 * A thin layer over the shared FavoritesPreference instance. It exposes the favourite groups as
 * LiveData and forwards adds and reloads, each returning a Result of the favourite stop list.
 */
package app.bus.stopselect

import androidx.lifecycle.LiveData
import favoritesstore.FavoritesPreference
import app.transit.Stop
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity.FavoriteStop
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult

class StopRepository {
    private val favoritesRepository = FavoritesPreference.instance

    fun getGroups(): LiveData<PreferenceResult<List<FavoriteStop>>> = favoritesRepository.liveData()

    suspend fun addStopToGroup(stop: Stop, groupId: Int): Result<List<FavoriteStop>> =
        favoritesRepository.addItem(stop, groupId)

    /**
     * Wraps the single stop in a list for the multi-item call.
     */
    suspend fun addStopToNewGroup(stop: Stop, groupName: String): Result<List<FavoriteStop>> =
        favoritesRepository.addItemsToNewGroup(listOf(stop), groupName)

    suspend fun reloadGroups(): Result<List<FavoriteStop>> = favoritesRepository.reload()
}
