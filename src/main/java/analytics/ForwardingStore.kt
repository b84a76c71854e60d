package analytics

import analytics.AppLifecycleTracker.LifecycleEvent.*
import analytics.SnoopyTracker.EventType.*
import android.app.Application
import android.content.Context
import android.content.res.Resources
import androidx.annotation.VisibleForTesting
import com.yahoo.mobile.client.share.logging.Log
import java.util.HashMap
import java.util.Locale
import java.util.Properties
import i13n.I13nClient
import params.EventParams
import params.LinkViews

class ForwardingStore: Tracker {
    companion object {
        private val TAG = ForwardingStore::class.simpleName
    }

    /**
     * Starts awaiting their end, keyed by eventName or eventName_timedKey; a repeated start
     * replaces the entry.
     */
    private val timedEvents= HashMap<String, YSNEvent>()

    private var logLevel = SnoopyTracker.LogLevel.YSNLogLevelNone

    private var environment: SnoopyTracker.Environment2? = null

    constructor()

    constructor(application: Application,
                context: Context,
                appId: Long,
                environment: SnoopyTracker.Environment2,
                enableLocationLogging: Boolean,
                logLevel: SnoopyTracker.LogLevel,
                hourlyFlush: Boolean) {
        // Set before buildProperties, which reads environment to choose devmode.
        this.environment = environment
        this.logLevel = logLevel

        val yi13nProperties = buildProperties(appId, getAppName(context),
                enableLocationLogging, logLevel, hourlyFlush)
        // Failure is reported, not thrown; Yi13nHolder.instance then throws IllegalStateException
        // on use if no instance was created.
        try {
            Yi13nHolder.Yi13nInitializer.initialize(application, yi13nProperties)
        } catch (e: Exception) {
            ReferrerUtils.logException(IllegalStateException(e.message), environment)
        }

        if (logLevel.level >= SnoopyTracker.LogLevel.YSNLogLevelBasic.level) {
            Log.debug(TAG, "Forwarding store initialized")
        }
    }

    /**
     * this utility method constructs container information and inserts into params object
     * @param event is the event object to derive information from and insert it into event parameters
     */
    private fun addContainerInfo(event: YSNEvent?) {
        // Skips a null event or null params; sdk_name is written only when present, the other
        // three keys even when null.
        var params: MutableMap<String, Any?>?
        if (event != null) {
            params = event.params
            if (params != null) {
                params["container_type"] = event.deviceType
                params["container_state"] = event.source
                params["snpy_event_seq_id"] = event.sessionId
                event.sdkName?.let { params["sdk_name"] = it }
            }
        }
    }

    override fun recordScreen(key: String, value: String?) {
        Yi13nHolder.instance.setBatchParam(key, value)

        if (logLevel.level >= SnoopyTracker.LogLevel.YSNLogLevelBasic.level) {
            EventLogger.logMessage("Batch - $key:$value")
        }
    }

    /**
     * Forwards the event to YI13N.
     *
     * @param event the event to forward to backend.
     */
    override fun dispatch(event: YSNEvent) {
        var event = event
        // Ensures a params map for the steps below that write into it.
        if (event.params == null) {
            event.params = HashMap()
        }

        // Dispatch works on a copy; keeping the TimedEvent type preserves timedKey and lets the
        // timed branches below match.
        event = if (event is TimedEvent)
            TimedEvent(event)
        else YSNEvent(event)

        val eventName = event.eventName

        // add more context information to the event
        addContainerInfo(event)

        // Built after addContainerInfo so the container keys are part of the context params.
        val eventParams = buildParams(event)

        val outerSegments = event.segments
        val inlineSegmentParams = (outerSegments?.let { LinkViews(it) })

        when (event.type) {
            STANDARD,
            NOTIFICATION,
            WIDGET -> if (event.timestamp > 0) {
                if (inlineSegmentParams != null) {
                    Yi13nHolder.instance
                        .logEvent(event.timestamp, eventName, eventParams, inlineSegmentParams)
                } else {
                    Yi13nHolder.instance.logEvent(event.timestamp, eventName, eventParams)
                }
            } else {
                Yi13nHolder.instance.logEvent(eventName, eventParams)
            }
            LIFECYCLE -> Yi13nHolder.instance.logLifeCycleEvent(toLifecycleEventType(event), eventParams)
            SCREENVIEW -> if (event.timestamp > 0) {
                if (inlineSegmentParams != null) {
                    Yi13nHolder.instance
                        .logScreenview(eventName, event.timestamp, eventParams, inlineSegmentParams)
                } else {
                    Yi13nHolder.instance
                        .logScreenview(eventName, event.timestamp, eventParams)
                }
            } else {
                Yi13nHolder.instance.logScreenview(eventName, eventParams)
            }
            TIMED_START -> {
                //for timed start events we only need to create a key value pair for the event in memory
                //the start time is set inside startTimer() function
                if (event is TimedEvent) {
                    // The stored copy holds the start time that the later end event reads.
                    event.startTimer()
                    // start timer with key:value
                    val timedKey = event.timedKey
                    // E.g. eventName "play" with timedKey "a1" gives "play_a1"; a null or empty
                    // key gives "play". TIMED_END builds the same key.
                    val keyName =
                        if (timedKey != null && timedKey.isNotEmpty()) eventName + "_" + timedKey else eventName
                    timedEvents[keyName] = event
                }
            }
            TIMED_END -> //an end time event is only sent to Yi13n
                //if a corresponding start time event exists.
                if (event is TimedEvent) {
                    //generate a key for memory map lookup
                    //remember start events use the same key naming for memory storage
                    val timedKey = event.timedKey
                    val keyName =
                        if (timedKey != null && timedKey.isNotEmpty()) eventName + "_" + timedKey else eventName
                    // An end with no stored start is not sent to the backend.
                    val timedStartEvent = timedEvents[keyName] as TimedEvent?
                    //we can only continue if we have found a corresponding start time event
                    if (timedStartEvent != null) {
                        //calculate elapsed time
                        val elapsedMilli = timedStartEvent.elapsedMillis()

                        //attach the elapsed time to the event params
                        event.params?.let { it["evtimed"] = elapsedMilli }
                        //send the event
                        Yi13nHolder.instance.logEvent(eventName, buildParams(event))
                        //remove the entry from the hashmap
                        timedEvents.remove(keyName)
                    }
                }
            CLICK -> {
                val clickParams = ReferrerUtils.buildParams(event.extras)
                Yi13nHolder.instance.logClick(event.timestamp, eventParams, clickParams)
            }
            else -> {
            }
        }

        if (logLevel.level >= SnoopyTracker.LogLevel.YSNLogLevelBasic.level) {
            EventLogger.logEvent(event)
        }
    }

    override fun setCounter(key: String, value: Int?) {
        Yi13nHolder.instance.setBatchParam(key, value)
        if (logLevel.level >= SnoopyTracker.LogLevel.YSNLogLevelBasic.level) {
            EventLogger.logMessage("Batch - $key:$value")
        }
    }

    override fun recordError(key: String) {
        Yi13nHolder.instance.removeBatchParam(key)
        if (logLevel.level >= SnoopyTracker.LogLevel.YSNLogLevelBasic.level) {
            EventLogger.logMessage("Remove batch - $key")
        }
    }

    override fun getCount(): Int {
        return 2
    }

    /**
     * @param context context
     * @return the application name, `null` if we can't get it
     */
    @VisibleForTesting
    fun getAppName(context: Context): String? {
        val appInfo = context.applicationInfo

        if (appInfo != null) {
            val stringId = appInfo.labelRes
            if (stringId != 0) {
                try {
                    return context.getString(stringId)
                } catch (e: Resources.NotFoundException) {
                    Log.warn(TAG, "Resource id not found!")
                }
            }
            // Reached when labelRes is 0 or its resource is missing; loadLabel handles both cases.
            return appInfo.loadLabel(context.packageManager).toString()
        }
        return null
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun toLifecycleEventType(event: YSNEvent): I13nClient.LifecycleEvent {
        // Locale.ENGLISH keeps upper-casing independent of the device locale. valueOf throws
        // IllegalArgumentException for a name matching no LifecycleEvent.
        return when (AppLifecycleTracker.LifecycleEvent.valueOf(event.eventName.uppercase(Locale.ENGLISH))) {
            APP_ACT -> I13nClient.LifecycleEvent.APP_ACTIVE
            APP_INACT -> I13nClient.LifecycleEvent.APP_INACTIVE
            APP_START -> I13nClient.LifecycleEvent.APP_START
            APP_STOP -> I13nClient.LifecycleEvent.APP_STOP
        }
    }

    /**
     * This helper method creates a params (referrer) object and insert information into the object as required by Yi13n.
     * This method will be called by[Tracker.dispatch].
     *
     * @param event the analytics event to build params from
     * @return params (referrer) object that contains information required by Yi13n
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun buildParams(event: YSNEvent): EventParams {
        val params = ReferrerUtils.buildContextParams(event.params)
            ?: EventParams()

        if (event.type == SCREENVIEW) {
            // screen views also carry the screen name
            params.addPair("scrnname", event.eventName)
        }

        // Add additional common params
        params.addPair("usergenf", event.userGenerated)
        params.addPair("etrg", event.category)

        return params
    }

    fun buildProperties(
        appId: Long, appName: String?,
        enableLocationLogging: Boolean,
        logLevel: SnoopyTracker.LogLevel,
        hourlyFlush: Boolean
    ): Properties {
        val yi13nProperties = Properties()

        yi13nProperties.setProperty("appspid", appId.toString() + "")

        // Only DEVELOPMENT maps to staging; any other value, including null from the no-argument
        // constructor, maps to production.
        if (environment == SnoopyTracker.Environment2.DEVELOPMENT) {
            yi13nProperties.setProperty("devmode", I13nClient.Environment.STAGING.toString())
        } else {
            yi13nProperties.setProperty("devmode", I13nClient.Environment.PROD.toString())
        }

        // 3600 seconds gives the hourly flush; without it no flushfreq property is set.
        if (hourlyFlush) {
            yi13nProperties.setProperty("flushfreq", "3600")
        }

        yi13nProperties.setProperty("enable_location_logging", enableLocationLogging.toString())
        yi13nProperties.setProperty("appname", appName)

        if (logLevel.level < SnoopyTracker.LogLevel.YSNLogLevelVerbose.level) {
            yi13nProperties.setProperty("enable_console_logging", "false")
        } else {
            yi13nProperties.setProperty("enable_console_logging", "true")
        }
        return yi13nProperties
    }
}
