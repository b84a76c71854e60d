/*
 * Tags each route menu entry with its route, history flag and action.
 */
package app.routesearch.ui

import app.transit.FavoriteRoute

internal data class RouteSearchDialogPayload(val favoriteRoute: FavoriteRoute, val fromHistory: Boolean, val type: PayloadType) {
    enum class PayloadType {
        Detail,
        TimeTable,
        Map
    }
}
