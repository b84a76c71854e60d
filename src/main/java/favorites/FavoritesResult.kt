package favorites

import com.quatador.mobile.client.android.abu.bus.model.widget.favorites.FavoriteItem

/**
 * FavoritesLoaded pairs the items with an update time in milliseconds; ErrorState carries the failure.
 */
sealed class FavoritesResult {
    data class FavoritesLoaded(val items: List<FavoriteItem>, val updateTimeMillis: Long): FavoritesResult()
    object Loading: FavoritesResult()
    object Updating: FavoritesResult()
    object Empty: FavoritesResult()
    object Idle: FavoritesResult()
    object Done: FavoritesResult()
    data class ErrorState(val exception: Throwable): FavoritesResult()
}
