/*
 * Read access to favorite stop groups and route groups.
 */
package app.favorites3

import groups.FavoriteGroup
import groups.RouteGroup2

interface FavoritesSource {
    fun getGroups(): List<FavoriteGroup>
    fun getRouteGroups(): List<RouteGroup2>
}
