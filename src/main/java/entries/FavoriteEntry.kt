package entries

import app.transit.Stop

/**
 * A favourite stop, kept in favorites.xml as an 's' element; isEnabled is its 'valid' attribute.
 */
data class FavoriteEntry(val stop: Stop, val isEnabled: Boolean) {
    /** Whether [other] is this favourite's stop: a stop is known by its route, path and stop ids (a favourite's row carries no position). */
    fun holds(other: Stop) = other.routeKey == stop.routeKey && other.pathId == stop.pathId && other.stopId == stop.stopId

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
