package app.analytics

import tracking.EventParams

/**
 * Collects the parameters of one app telemetry event; the functions in app.analytics.events fill
 * it in and build it.
 */
class EventBuilder {
    private val params = LinkedHashMap<String, String>()

    /** A null value leaves its key out. */
    fun put(key: String, value: Any?): EventBuilder = apply {
        if (value != null) {
            params[key] = value.toString()
        }
    }

    fun build(): EventParams = EventParams(params)
}
