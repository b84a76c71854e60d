package app.dashboard

/**
 * Analytics hooks for the home dashboard, implemented by HomeAnalytics.
 */
interface Tracker {

    fun trackClick(value: String)

    fun trackBreakingNews(eventName: String, title: String)

    fun trackScreen()

}
