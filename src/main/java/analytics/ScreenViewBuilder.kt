/*
 * Collects a screen view's source and where the screen was opened from. It then sends the event
 * under the screen's name through LogEventBuilder.buildEvent, always as a user interaction.
 */
package analytics

/**
 * Builds one screen-view event and hands it to [OathAnalytics2.trackEvent].
 */
class ScreenViewBuilder(private val screen: AnalyticsEvent) {
    /**
     * Renamed so it doesn't clash with setSource.
     */
    @set:JvmName("assignSource")
    var source: LogSource? = null
    private var screenFrom: ScreenFrom? = null

    fun source(source: LogSource) {
        this.source = source
    }

    fun setSource(source: LogSource) = source(source)

    fun pageType(source: LogSource) = source(source)

    fun setScreenFrom(screenFrom: ScreenFrom) {
        this.screenFrom = screenFrom
    }

    fun send() {
        val params = HashMap<String, Any?>()
        // Without setScreenFrom the event has no screen_from parameter at all.
        screenFrom?.let { params["screen_from"] = it.value }
        OathAnalytics2.trackEvent(
            screen.screenName,
            EventType.SCREEN_VIEW,
            EventTrigger.SCREEN_VIEW,
            LogEventBuilder.buildEvent(source, true, params)
        )
    }
}
