package app.favorites3

import app.groups.FavoriteGroup
import app.groups.RouteGroup2

/**
 * Read access to favorite stop groups and route groups.
 */
interface FavoritesSource {
    fun getGroups(): List<FavoriteGroup>
    fun getRouteGroups(): List<RouteGroup2>
}
