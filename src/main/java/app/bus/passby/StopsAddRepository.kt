package app.bus.passby

import app.favorites3.FavoriteService
import app.transit.Stop
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity.FavoriteStop

class StopsAddRepository {
    private val favoritesRepository = FavoriteService.instance

    suspend fun addStopsToNewGroup(stops: List<Stop>, groupName: String): Result<List<FavoriteStop>> {
        // The Result from FavoriteService is passed through unchanged.
        return favoritesRepository.addItemsToNewGroup(stops, groupName)
    }
}
