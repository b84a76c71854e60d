package app.dashboard

import app.extensions.yi13nSend
import app.extensions.yi13nSendScreenView
import tracking.LogExtraKey
import tracking.LogSource
import tracking.ScreenName

class HomeAnalytics : Tracker {

    private val page = LogSource.Home

    /**
     * The click value goes under the SLK extra key.
     */
    override fun trackClick(value: String) {
        yi13nSend("home_click") {
            source(page)
            extras {
                put(LogExtraKey.SLK, value)
            }
        }
    }

    /**
     * Breaking-news events take the caller's event name and their own source instead of the home
     * page.
     */
    override fun trackBreakingNews(eventName: String, title: String) {
        yi13nSend(eventName) {
            source(LogSource.BreakingNews)
            extras {
                put(LogExtraKey.SLK, title)
            }
        }
    }

    override fun trackScreen() {
        yi13nSendScreenView(ScreenName.Home) {
            source(page)
        }
    }

}
