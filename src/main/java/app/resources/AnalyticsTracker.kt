/*
 * Contract for reporting plain or timed analytics events with an interaction flag, duration and
 * parameter map.
 */
package app.resources

import app.tracking.Metric

interface AnalyticsTracker {
    val durations: Map<Metric, Long>
    fun trackEvent(eventName: String, userInteraction: Boolean, duration: Long, params: Map<String, Any>)
    fun trackTimedEvent(eventName: String, userInteraction: Boolean, duration: Long, params: Map<String, Any>)

}
