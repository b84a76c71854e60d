/*
 * A single callback that receives each event's name, type, timing, sampling flag, extras, reason,
 * source and trigger.
 */
package analytics

interface EventSink {
    fun onEvent(
        event: String,
        eventType: EventType,
        timestamp: Long,
        ignoreSampling: Boolean,
        stringExtras: Map<String, Any>?,
        objectExtras: List<Map<String, String>>?,
        reasonCode: ReasonCode?,
        source: String?,
        trigger: EventTrigger
    )
}
