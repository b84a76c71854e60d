/*
 * Adds a timer and an optional timedKey to an event. startTimer stores the current wall-clock
 * time, and elapsedMillis subtracts it from the time at the moment of the call. The copy
 * constructor keeps timedKey only when the source is itself a TimedEvent. Neither constructor sets
 * startTime, so it stays 0 until startTimer runs.
 */
package analytics

class TimedEvent: YSNEvent {
    var timedKey: String? = null
        private set
    private var startTime: Long = 0
    private var active = false

    constructor(ysnEvent: YSNEvent) : super(ysnEvent) {
        timedKey = if (ysnEvent is TimedEvent) {
            ysnEvent.timedKey
        } else {
            null
        }

        active = true
    }

    /**
     * Calculates elapsed time from start of the event
     */
    fun elapsedMillis(): Long {
        // Before startTimer has run, startTime is 0 and this returns the whole current epoch time
        // in milliseconds.
        return System.currentTimeMillis() - startTime
    }

    /**
     * start timer
     */
    fun startTimer() {
        startTime = System.currentTimeMillis()
    }

    constructor(
        type: SnoopyTracker.EventType,
        eventName: String,
        timestamp: Long,
        params: Map<String, Any?>?,
        userGenerated: Boolean,
        deviceType: String?,
        source: String?,
        sdkName: String?,
        timedKey: String?,
        sequenceId: Long,
        category: SnoopyTracker.EventCategory?
    ) : super(
        type, eventName, timestamp, params,
        null, userGenerated,
        deviceType, source, sdkName, sequenceId, category,
        null
    ) {
        this.timedKey = timedKey

        active = true
    }
}
