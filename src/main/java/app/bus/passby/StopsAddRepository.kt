/*
 * Forwards a request to create a new favorites group from stops to the shared FavoritesPreference
 * instance and returns its Result unchanged.
 */
package app.bus.passby

import favoritesstore.FavoritesPreference
import app.transit.Stop
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity.FavoriteStop

class StopsAddRepository {
    private val favoritesRepository = FavoritesPreference.instance

    suspend fun addStopsToNewGroup(stops: List<Stop>, groupName: String): Result<List<FavoriteStop>> {
        return favoritesRepository.addItemsToNewGroup(stops, groupName)
    }
}
