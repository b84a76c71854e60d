package telemetry

import analytics.AnalyticsEvent2
import analytics.EventTrigger
import analytics.EventType
import analytics.OathAnalytics2

/**
 * Sends the app's telemetry events through the analytics SDK. Before the SDK is started they are
 * dropped, as OathAnalytics2 drops every event then.
 */
object Telemetry {
    /** One event as the block of [send] describes it. */
    class Event {
        internal var eventName = ""
        internal var params: Map<String, String>? = null

        fun withParams(params: Map<String, String>) {
            this.params = params
        }

        fun withEventName(eventName: String) {
            this.eventName = eventName
        }
    }

    fun send(type: EventType, block: Event.() -> Unit) {
        val event = Event().apply(block)
        OathAnalytics2.trackEvent(
            event.eventName,
            type,
            EventTrigger.UNCATEGORIZED,
            AnalyticsEvent2.create().setCustomParams(event.params),
        )
    }
}
