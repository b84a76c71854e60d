package data

import android.content.Context
import app.activity.AppPreferences
import app.api.ApiUrls
import app.context.ContextHolder
import app.notifications.BusDatabase
import app.transit.Route

/**
 * The airports and their routes, from the airport tables of the route database.
 */
class AirportRepository(
    private val context: Context = ContextHolder.context
) {
    /**
     * The tab chosen last, or else the airport of the current region.
     */
    fun loadDefaultIndex(): Int {
        val savedIndex = AppPreferences.getMelmeNiaTabIndex()
        if (savedIndex >= 0) return savedIndex
        return BusDatabase.openBusDatabase(context).use { BusDatabase.findAirportIndex(it, ApiUrls.rmqServerUrl, 0) }
    }

    fun loadAirports(): List<Pair<String, List<Route>>> =
        BusDatabase.openBusDatabase(context).use { BusDatabase.groupRoutesByAirport(it) }
}
