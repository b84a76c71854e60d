/*
 * YSNEvent holds one analytics event: its type, name, timestamp, params, segments, source and
 * session data. It is built either from every field or as a copy of another event, and toString
 * gives a one-line description for logs.
 */
package analytics

open class YSNEvent {

    @JvmField val type: SnoopyTracker.EventType
    @JvmField val eventName: String
    @JvmField val timestamp: Long
    @JvmField var params: MutableMap<String, Any?>?
    @JvmField val userGenerated: Boolean
    @JvmField val segments: List<Map<String, String>>?
    @JvmField val deviceType: String?
    @JvmField val source: String?
    @JvmField val sdkName: String?
    @JvmField val sessionId: Long
    @JvmField val category: SnoopyTracker.EventCategory?
    @JvmField val extras: Map<String, Any?>?

    constructor(type: SnoopyTracker.EventType, eventName: String, timestamp: Long,
                params: Map<String, Any?>?,
                segments: List<Map<String, String>>?, userGenerated: Boolean,
                deviceType: String?, source: String?,
                sdkName: String?, sessionId: Long,
                category: SnoopyTracker.EventCategory?, extras: Map<String, Any?>?) {
        this.type = type
        this.eventName = eventName
        this.timestamp = timestamp
        // toMutableMap makes a new map, so later edits to params never reach the caller's map; a
        // null argument still gives an empty map.
        this.params = params?.toMutableMap() ?: HashMap()
        this.userGenerated = userGenerated
        this.segments = segments
        this.deviceType = deviceType
        this.source = source
        this.sdkName = sdkName
        this.sessionId = sessionId
        this.category = category
        this.extras = extras
    }

    /**
     * A null event throws UnsupportedOperationException instead of giving an empty event.
     */
    constructor (event: YSNEvent?) {
        if (event == null) {
            throw UnsupportedOperationException("Cannot create YSNEvent with a null object")
        }

        this.type = event.type
        this.eventName = event.eventName
        this.timestamp = event.timestamp
        // Only the params map is copied, so the copy can change its params alone; segments and
        // extras stay shared with the source event.
        this.params = event.params?.let { HashMap(it) }
        this.userGenerated = event.userGenerated
        this.segments = event.segments
        this.deviceType = event.deviceType
        this.source = event.source
        this.sdkName = event.sdkName
        this.sessionId = event.sessionId
        this.category = event.category
        this.extras = event.extras
    }

    override fun toString(): String {
        var description = this.eventName + " " + this.category + " "

        this.params?.let {
            description += it.toString()
        }

        // No space comes before usergenf: name "tap", category null, params {a=1} and
        // userGenerated true give "tap null {a=1}usergenf=1".
        description += "usergenf=" + if (this.userGenerated) 1 else 0

        return description
    }

    companion object
}
