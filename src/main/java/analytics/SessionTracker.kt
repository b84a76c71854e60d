/*
 * Keeps the latest screen view and lifecycle event by observing YSNEvents, and adds that context
 * to new events. update records each observed event with the current time. createEvent copies the
 * caller's params and, depending on the event type, adds the previous screen, the previous
 * lifecycle event and a running sequence number. The put and set methods lock the instance, so
 * each name is read and written together with its timestamp. getInstance creates one shared
 * instance lazily.
 */
package analytics

import java.util.Locale
import java.util.Observable
import java.util.Observer

class SessionTracker : Observer {

    @Volatile
    private var lastScreenName: String? = null

    @Volatile
    private var lastScreenTime: Long = 0

    @Volatile
    private var lastLifecycleEvent: AppLifecycleTracker.LifecycleEvent? = null

    @Volatile
    private var lastLifecycleTime: Long = 0

    @Volatile
    private var sequenceNumber: Int = 0

    @Synchronized
    fun putSequence(pp: MutableMap<String, Any?>) {
        // Post-increment, so the first lifecycle event gets 0 and the next gets 1. The counter
        // belongs to the instance and is not persisted.
        pp.put("lseq", sequenceNumber++)
    }

    @Synchronized
    fun putLifecycle(pp: MutableMap<String, Any?>) {
        val lastEvent = lastLifecycleEvent
        if (lastEvent != null) {
            pp.put("prlevent", lastEvent.toString())
            pp.put("prlevets", lastLifecycleTime.toString())
        }
    }

    @Synchronized
    fun putScreenView(pp: MutableMap<String, Any?>) {
        val screenName = lastScreenName
        if (screenName != null) {
            pp.put("prsevent", screenName)
            pp.put("prsevets", lastScreenTime.toString())
        }
    }

    fun createEvent(type: SnoopyTracker.EventType, eventName: String, etmms: Long, pp: Map<String, Any?>?, sp: List<Map<String, String>>?, ugp: Boolean,
                    sdkVersion: String?, sdkName: String?, screenName: String?, logTime: Long, category: SnoopyTracker.EventCategory?,
                    metadata: Map<String, Any?>?): YSNEvent {
        // The params are put into a new map, so the caller's map is left unchanged; a null pp
        // starts from an empty HashMap.
        val params = pp?.toMutableMap() ?: HashMap<String, Any?>()
        if (type == SnoopyTracker.EventType.SCREENVIEW) {
            putScreenView(params)
        } else if (type == SnoopyTracker.EventType.LIFECYCLE) {
            // Lifecycle events get the screen context, the previous lifecycle event and a sequence
            // number. Event types other than SCREENVIEW and LIFECYCLE get nothing added.
            putScreenView(params)
            putLifecycle(params)
            putSequence(params)
        }

        return YSNEvent(type, eventName, etmms, params, sp, ugp, sdkVersion, sdkName, screenName, logTime,
            category, metadata)
    }

    @Synchronized
    internal fun setLifecycle(event: AppLifecycleTracker.LifecycleEvent?, ts: Long) {
        lastLifecycleEvent = event
        lastLifecycleTime = ts
    }

    @Synchronized
    fun setScreenView(screenName: String?, ts: Long) {
        lastScreenName = screenName
        lastScreenTime = ts
    }

    // Remembers the most recent screen view and lifecycle event as they are observed.
    override fun update(ob: Observable?, data: Any?) {
        if (data !is YSNEvent)
            return

        val eventType = data.type

        if (eventType == SnoopyTracker.EventType.SCREENVIEW) {
            setScreenView(data.eventName, System.currentTimeMillis())
        } else if (eventType == SnoopyTracker.EventType.LIFECYCLE) {
            // The name is uppercased to match an enum constant; a name with no matching constant
            // makes valueOf throw IllegalArgumentException.
            val event: AppLifecycleTracker.LifecycleEvent =
                AppLifecycleTracker.LifecycleEvent.valueOf(data.eventName.uppercase(Locale.ENGLISH))
            setLifecycle(event, System.currentTimeMillis())
        }
    }

    companion object {
        @Volatile
        private var instance: SessionTracker? = null
        private val lock: Any = Any()

        fun getInstance(): SessionTracker {
            // Double-checked locking: the outer check skips the lock once the instance exists, and
            // the inner check stops two racing threads from both constructing one.
            if (instance == null) {
                synchronized(lock) {
                    if (instance == null) {
                        this.instance = SessionTracker()
                    }
                }
            }
            return instance!!
        }
    }
}
