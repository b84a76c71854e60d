package favorites

import com.quatador.mobile.client.android.abu.bus.model.widget.favorites.FavoriteItem

/**
 * Result pairs the items with an update time in milliseconds; Error carries the failure.
 */
sealed class FavoritesResult {
    data class Result(val items: List<FavoriteItem>, val updateTimeMillis: Long): FavoritesResult()
    object Loading: FavoritesResult()
    object Empty: FavoritesResult()
    object Idle: FavoritesResult()
    object Done: FavoritesResult()
    data class Error(val exception: Throwable): FavoritesResult()
}
