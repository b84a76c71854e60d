/*
 * Implements Tracker for the home screen through the sendYi13nEvent and sendScreenEvent helpers,
 * tagging each event with a source and putting any text under the SLK extra.
 */
package app.dashboard

import app.extensions.sendYi13nEvent
import app.extensions.sendScreenEvent
import analytics.LogExtraKey
import analytics.LogSource
import analytics.AnalyticsEvent as ScreenName

class HomeAnalytics : Tracker {

    private val page = LogSource.Home

    override fun trackClick(value: String) {
        sendYi13nEvent("home_click") {
            source(page)
            extras {
                put(LogExtraKey.SLK, value)
            }
        }
    }

    /**
     * Unlike trackClick, the event name comes from the caller and the source is BreakingNews
     * rather than Home.
     */
    override fun trackBreakingNews(eventName: String, title: String) {
        sendYi13nEvent(eventName) {
            source(LogSource.BreakingNews)
            extras {
                put(LogExtraKey.SLK, title)
            }
        }
    }

    override fun trackScreen() {
        sendScreenEvent(ScreenName.Home) {
            source(page)
        }
    }

}
