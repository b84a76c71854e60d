/*
 * Sends route-search analytics events through sendYi13nEvent, and each event is tagged with the
 * space id given at construction. Some events also attach a TYPE or KEYWORD extra. The class holds
 * no state besides the space id, so its methods can be called in any order.
 */
package app.routesearch.ui

import app.extensions.sendYi13nEvent
import analytics.LogKey
import analytics.LogSource

internal class RouteSearchAnalytics(private val spaceId: LogSource) {

    fun trackSelectMapHistory() {
        // The three history selections share one event name and differ only in the TYPE extra:
        // "map", "time" or "route".
        sendYi13nEvent("bus_route_search_select_history") {
            setSpaceId(spaceId)
            extras { put(LogKey.TYPE, "map") }
        }
    }

    fun trackSelectTimeHistory() {
        sendYi13nEvent("bus_route_search_select_history") {
            setSpaceId(spaceId)
            extras { put(LogKey.TYPE, "time") }
        }
    }

    fun trackSelectRouteHistory() {
        sendYi13nEvent("bus_route_search_select_history") {
            setSpaceId(spaceId)
            extras { put(LogKey.TYPE, "route") }
        }
    }

    fun trackDelete() {
        sendYi13nEvent("bus_route_search_delete") { setSpaceId(spaceId) }
    }

    fun trackBookmark() {
        sendYi13nEvent("bus_route_search_bookmark") { setSpaceId(spaceId) }
    }

    fun trackUnbookmark() {
        sendYi13nEvent("bus_route_search_unbookmark") { setSpaceId(spaceId) }
    }

    fun trackSelectBookmark() {
        sendYi13nEvent("bus_route_search_select_bookmark") { setSpaceId(spaceId) }
    }

    fun trackSearch(query: String) {
        sendYi13nEvent("bus_route_search_search") {
            setSpaceId(spaceId)
            // The raw query text is sent as the keyword extra.
            extras { put(LogKey.KEYWORD, query) }
        }
    }

    fun trackSelectSuggestion() {
        sendYi13nEvent("bus_route_search_select_suggestion") { setSpaceId(spaceId) }
    }

    fun trackSelectCity(type: String) {
        // This event name has no bus_ prefix, and the caller's type string is passed through
        // unchanged as TYPE.
        sendYi13nEvent("route_select_city") { setSpaceId(spaceId)
            extras { put(LogKey.TYPE, type) }
        }
    }

    fun trackSwitchKeyboard() {
        sendYi13nEvent("bus_route_switch_keyboard") { setSpaceId(spaceId) }
    }

    fun trackSort() {
        sendYi13nEvent("bus_route_sort") { setSpaceId(spaceId) }
    }
}
