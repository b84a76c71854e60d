package groups

import app.transit.Route

/**
 * A named group of favourite routes, kept in favorites.xml as an 'rg' element.
 */
class RouteGroup2(var id: Int, var name: String) {
    private val routeList = mutableListOf<Route>()
    val routes: List<Route>
        get() = routeList.toList()

    fun addRoute(route: Route) {
        routeList.add(route)
    }

    fun removeRoute(route: Route) {
        routeList.remove(route)
    }

    fun setRoutes(list: List<Route>) {
        routeList.clear()
        routeList.addAll(list)
    }
}
