package entries

import app.transit.Stop

/**
 * A favourite stop, kept in favorites.xml as an 's' element; isEnabled is its 'valid' attribute.
 */
data class FavoriteEntry(val stop: Stop, val isEnabled: Boolean) {
    companion object {
        fun create(stop: Stop, enabled: Boolean) = FavoriteEntry(stop, enabled)

        fun create(
            provider: String,
            routeKey: Int,
            routeName: String,
            pathId: Int,
            pathName: String,
            stopId: Int,
            stopName: String,
            valid: Boolean
        ) = FavoriteEntry(Stop(provider, routeKey, routeName, pathId, pathName, stopId, stopName, 0, 0.0, 0.0), valid)
    }
}
