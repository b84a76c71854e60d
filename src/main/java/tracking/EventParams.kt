package tracking

/**
 * The parameters of one app telemetry event, as app.analytics.EventBuilder collects them.
 */
class EventParams(private val params: Map<String, String>) {
    fun build(): Map<String, String> = params
}
