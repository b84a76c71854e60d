/*
 * Sends analytics for a route planning place view, choosing event and source names by the
 * RoutePage variant it was built with. Screen views go through sendScreenEvent, while search,
 * clear and selection actions go through sendYi13nEvent, keyed by one of the page's own keys and
 * tagged with the page's action source.
 */
package app.directions2

import androidx.compose.runtime.internal.StabilityInferred
import analytics.AnalyticsEvent
import analytics.LogSource
import app.extensions.sendScreenEvent
import app.extensions.sendYi13nEvent

@StabilityInferred(parameters = 1)
class PlaceViewAnalytics(private val page: RoutePage) : ViewTracker {

    /**
     * These when expressions have no else branch, so a new RoutePage subtype needs a case in each
     * before the code compiles.
     */
    private fun screenViewName() = when (page) {
        is RoutePage.NearbyPage -> AnalyticsEvent.NearbyStopsPlanningMapView
        is RoutePage.DirectionPage -> AnalyticsEvent.RoutePlanningMap
    }

    private fun screenName() = when (page) {
        is RoutePage.NearbyPage -> LogSource.NearbyStopsPlanningMapView
        is RoutePage.DirectionPage -> LogSource.RoutePlanningMap
    }

    private fun actionName() = when (page) {
        is RoutePage.NearbyPage -> LogSource.NearbyStops
        is RoutePage.DirectionPage -> LogSource.RoutePlanning
    }

    override fun trackPlaceSearch() {
        sendYi13nEvent(page.inputKey) {
            setSource(actionName())
        }
    }

    override fun trackPlaceClear() {
        sendYi13nEvent(page.mapKey) {
            setSource(actionName())
        }
    }

    override fun trackScreenView() {
        sendScreenEvent(screenViewName()) {
            setSource(screenName())
        }
    }

    override fun trackPlaceSelected() {
        sendYi13nEvent(page.resetKey) {
            setSource(actionName())
        }
    }

}
