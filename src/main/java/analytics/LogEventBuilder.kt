/*
 * Collects an app event's source, user-interaction flag and parameters, and sends them as one
 * standard event when send() is called. The one-line aliases only forward to source, begin, extras
 * and setParams, so their names don't tell what they set. A later value for the same parameter key
 * overwrites an earlier one.
 */
package analytics

/**
 * Builds one app event and hands it to [OathAnalytics2.trackEvent].
 */
class LogEventBuilder(private val eventName: String) {
    /**
     * The renamed JVM setter keeps the property setter from clashing with the setSource function
     * below.
     */
    @set:JvmName("assignSource")
    var source: LogSource? = null
    private var userInteraction = true
    private val params = HashMap<String, Any?>()

    fun source(source: LogSource) {
        this.source = source
    }

    fun setSource(source: LogSource) = source(source)

    fun spaceId(source: LogSource) = source(source)

    fun setSpaceId(source: LogSource) = source(source)

    fun setContentType(source: LogSource) = source(source)

    fun rtype(source: LogSource) = source(source)

    /** Marks an event that the app logs by itself, not on a user's action. */
    fun begin() {
        userInteraction = false
    }

    fun setPageName() = begin()

    fun extras(init: ExtrasBuilder.() -> Unit) {
        params.putAll(ExtrasBuilder().apply(init).build())
    }

    fun addExtras(init: ExtrasBuilder.() -> Unit) = extras(init)

    fun setParams(params: Map<String, Any?>) {
        this.params.putAll(params)
    }

    fun injectContext(params: Map<String, Any?>) = setParams(params)

    fun send() {
        OathAnalytics2.trackEvent(eventName, EventType.STANDARD, EventTrigger.UNCATEGORIZED, buildEvent(source, userInteraction, params))
    }

    companion object {
        /**
         * userInteraction is passed as setIgnoreSampling, and a null source leaves both source and
         * space id unset.
         */
        internal fun buildEvent(source: LogSource?, userInteraction: Boolean, params: Map<String, Any?>): AnalyticsEvent2 {
            val event = AnalyticsEvent2.create()
                .setIgnoreSampling(userInteraction)
                .setCustomParams(params)
            if (source != null) {
                event.setSource(source.name)
                event.put(ParamKeys.spaceIdKey, source.spaceId)
            }
            return event
        }
    }
}
