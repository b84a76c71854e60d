package app.cookie

import analytics.AnalyticsEvent2
import analytics.AnalyticsParams
import analytics.EventTrigger
import analytics.EventType
import analytics.OathAnalytics2
import android.app.Application
import app.settings.OathAnalyticConfig

/**
 * The app's side of the analytics SDK: starts it and logs the podcast SDK's events through it.
 */
object CookieCallback {
    /** The app's space id is not in the tree; a later job sets the real one. */
    private const val SPACE_ID = 1L

    fun initialize(application: Application, config: OathAnalyticConfig) {
        OathAnalytics2.initBuilder(application, SPACE_ID)
            .setEnvironment(config.environment)
            .setFlavor(config.flavor)
            .setLogLevel(config.logLevel)
            .initialize()
    }

    fun logEvent(key: String, isAutoTracking: Boolean, duration: Long, contextData: Map<String, String>) {
        val event = AnalyticsEvent2.create()
            .setIgnoreSampling(!isAutoTracking)
            .setCustomParams(contextData + ("duration" to duration.toString()))
        OathAnalytics2.trackEvent(key, EventType.STANDARD, EventTrigger.UNCATEGORIZED, event)
    }

    fun logEventWithLink(key: String, isAutoTracking: Boolean, duration: Long, contextData: Map<String, String>) {
        val params = AnalyticsParams.createDefault()
            .withIntentionalAction(!isAutoTracking)
            .withCustomParams(contextData)
        OathAnalytics2.trackTimedEvent(key, duration, params)
    }
}
