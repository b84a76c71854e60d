/*
 * Gives the favorites screen one entry point to the FavoritesPreference store: a LiveData of saved
 * favorite stops, plus suspend calls that reload, remove, rename or reorder stops and groups. Each
 * call forwards directly to the source and returns its Result with the updated list.
 */
package com.quatador.mobile.client.android.abu.bus.favorites

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.LiveData
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import favoritesstore.FavoritesPreference
import app.transit.Stop

@StabilityInferred(parameters = 0)
class FavoritesRepository {
    private val source = FavoritesPreference.instance
    /**
     * Taken once at construction, so every getFavorites call returns this same LiveData instance.
     */
    private val favorites: LiveData<PreferenceResult<List<FavoritesActivity.FavoriteStop>>> = source.liveData()

    fun getFavorites(): LiveData<PreferenceResult<List<FavoritesActivity.FavoriteStop>>> {
        return favorites
    }

    suspend fun reloadData(): Result<List<FavoritesActivity.FavoriteStop>> {
        return source.reload(true)
    }

    suspend fun removeStops(stops: List<Stop>, groupIndex: Int): Result<List<FavoritesActivity.FavoriteStop>> {
        return source.removeItems(stops, groupIndex)
    }

    suspend fun removeGroups(indexes: IntArray): Result<List<FavoritesActivity.FavoriteStop>> {
        return source.removeGroups(indexes)
    }

    suspend fun renameGroup(groupIndex: Int, newName: String): Result<List<FavoritesActivity.FavoriteStop>> {
        // The source takes the new name before the group index, the reverse of this method's
        // parameter order.
        return source.renameGroup(newName, groupIndex)
    }

    suspend fun reorderGroups(newOrderPositions: IntArray): Result<List<FavoritesActivity.FavoriteStop>> {
        return source.reorderGroup(newOrderPositions)
    }

    suspend fun reorderStops(groupIndex: Int, newOrderPositions: IntArray): Result<List<FavoritesActivity.FavoriteStop>> {
        // The arguments are swapped here too: positions go first, then the group index.
        return source.reorderGroupItem(newOrderPositions, groupIndex)
    }
}
