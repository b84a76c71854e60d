/*
 * Serves as the process-wide analytics entry point: getInstance lazily builds one tracker, start
 * configures it once on the main thread from SnoopyOptions, and the logging methods build events
 * and hand them to each Tracker listener whose getCount bits overlap the call's mask. Global
 * params set before start are cached in two concurrent maps and replayed when start completes;
 * after that they go straight to listeners. Event, telemetry and param methods call
 * ensureInitialized and drop work before start. Screen views dispatched to ForwardingStore are
 * also published to Observable observers, including the SessionTracker instance that start
 * registers.
 */
package analytics

import analytics.ParamStore.Key2
import android.app.Application
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import androidx.annotation.IntRange
import androidx.annotation.VisibleForTesting
import app.perf.PerformanceUtil
import com.yahoo.mobile.client.share.logging.Log
import i13n.I13nClient
import java.net.HttpCookie
import java.util.Observable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class SnoopyTracker private constructor() : Observable() {

    // Configured environment
    var environment: Environment2? = null

    // Configured flavor
    var flavor: SdkEnvironment? = null

    // Flag to capture configured location
    private var locationEnabled: Boolean = false
    // Opt out targeting
    private var optOutTargeting: Boolean = false

    // Delay flush flag
    private var delayFlush: Boolean = false

    /**
     * Set from options in start and passed to ForwardingStore; build rejects negative values.
     */
    private var spaceId = 0L

    // Configured application level log
    private var logLevel = LogLevel.YSNLogLevelNone

    // Session tracker to fetch Foreground/background states
    private var sessionTracker: AppLifecycleTracker? = null

    // Atomic marker for SDK initialization
    @Volatile
    private var initialized = false

    // Cached intParams
    private val intParams: MutableMap<String, Int> = ConcurrentHashMap()

    // Cached stringParams
    private val stringParams: MutableMap<String, String> = ConcurrentHashMap()

    // List of trackers
    private var listeners: MutableList<Tracker>? = null

    /**
     * Source of per-event ids; nextEventId hands out 0, 1, 2 and so on, across all threads, for
     * this instance.
     */
    private val eventCounter = AtomicLong(0)

    /**
     * Called by start after initialized is set; it calls the notify methods directly, so cached
     * values reach listeners without passing through the caching branch of setGlobalParam.
     */
    private fun replayStoredParams() {
        // Write all the cached params now
        for ((key, value) in intParams) {
            notifyIntParam(key, value)
        }
        for ((key, value) in stringParams) {
            notifyStringParam(key, value)
        }
    }

    /**
     * Before start, environment is null, so this logs and returns false and the caller skips its
     * work; if environment has been set to DEVELOPMENT while still uninitialized, it throws
     * IllegalStateException instead.
     */
    private fun ensureInitialized(): Boolean {
        if (!initialized) {
            if (environment === Environment2.DEVELOPMENT) {
                throw IllegalStateException("\$NPY has not been initialized!")
            } else {
                Log.debug("\$NPY", "\$NPY has not been initialized!")
                return false
            }
        }
        return true
    }

    /**
     * Only SCREENVIEW events are published; setChanged must come first, or
     * Observable.notifyObservers does nothing.
     */
    private fun notifyScreenViewObservers(event: YSNEvent) {
        if (event.type == EventType.SCREENVIEW) {
            setChanged()
            notifyObservers(event)
        }
    }

    /**
     * toString returns the short label, e.g. PRODUCTION prints "prod"; PartnerInitializer sends
     * that string as the "at" param.
     */
    enum class Environment2(private val label: String) {

        DEVELOPMENT("dev"),
        DOGFOOD("dogfood"),
        PRODUCTION("prod");

        override fun toString(): String {
            return label
        }
    }

    enum class SdkEnvironment(private val label: String) {

        DEVELOPMENT("dev"),
        DOGFOOD("dogfood"),
        PRODUCTION("prod");

        override fun toString(): String {
            return label
        }
    }

    /**
     * Compared by level, so a check against YSNLogLevelBasic passes for Basic (1) and Verbose (2)
     * but not for None (0).
     */
    enum class LogLevel(val level: Int) {

        YSNLogLevelNone(0),
        YSNLogLevelBasic(1),
        YSNLogLevelVerbose(2);
    }

    enum class TelemetryEventType(private val `val`: Int) {
        YSNTelemetryEventTypeTimeable(1),
        YSNTelemetryEventTypeNetworkComm(2),
        YSNTelemetryEventTypeParse(3),
        YSNTelemetryEventTypeViewRender(4),
        YSNTelemetryEventTypeImageDownload(5);

        companion object
    }

    class SnoopyOptions private constructor() : ParamStore() {
        /**
         * Rejects null for any key with a NullPointerException naming the key, so start can read
         * the keys that build fills with !!.
         */
        override fun <T> put(key: Key2<T>, o: T?): T? {
            if (o == null)
                throw NullPointerException(String.format("%s cannot be null", key.name))
            return super.put(key, o)
        }

        companion object Builder {
            /**
             * Throws IllegalArgumentException for negative ids and returns others unchanged.
             */
            private fun validateSpaceId(spaceId: Long): Long {
                if (spaceId < 0) {
                    throw IllegalArgumentException("SpaceId should be a non-zero positive number!")
                }
                return spaceId
            }

            /**
             * Fills each key that start reads with a default: production environment and flavor,
             * location and opt-out off, no logging and no delayed flush; callers override a
             * default by calling put on the result before passing it to start.
             */
            fun build(application: Application, @IntRange(from = 1) spaceId: Long): SnoopyOptions {
                val snoopyOptions = SnoopyOptions()
                snoopyOptions.put(OptionKeys.applicationKey, application)
                snoopyOptions.put<Long>(OptionKeys.spaceIdKey, validateSpaceId(spaceId))
                snoopyOptions.put(OptionKeys.environmentKey, Environment2.PRODUCTION)
                snoopyOptions.put(OptionKeys.flavorKey, SdkEnvironment.PRODUCTION)
                snoopyOptions.put(OptionKeys.locationKey, false)
                snoopyOptions.put(OptionKeys.optOutTargetingKey, false)
                snoopyOptions.put(OptionKeys.logLevelKey, LogLevel.YSNLogLevelNone)
                snoopyOptions.put(OptionKeys.delayFlushKey, false)
                return snoopyOptions
            }
        }
    }

    /**
     * Typed keys into the options store; start reads every key here except appVersionKey.
     */
    object OptionKeys {
        val applicationKey: Key2<Application> = Key2.FACTORY.of("application")
        val spaceIdKey: Key2<Long> = Key2.FACTORY.of("spaceid")
        val appVersionKey: Key2<String> = Key2.FACTORY.of("appversion")
        val environmentKey: Key2<Environment2> = Key2.FACTORY.of("environment")
        val flavorKey: Key2<SdkEnvironment> = Key2.FACTORY.of("flavor")
        val locationKey: Key2<Boolean> = Key2.FACTORY.of("location")
        val optOutTargetingKey: Key2<Boolean> = Key2.FACTORY.of("optOutTargeting")
        val logLevelKey: Key2<LogLevel> = Key2.FACTORY.of("loglevel")
        val delayFlushKey: Key2<Boolean> = Key2.FACTORY.of("delayFlush")
    }

    // --------- Event object methods ---------------- //

    // Classification of events
    enum class EventType {

        // For event streams standard usage, like action, engagement, etc.
        STANDARD,

        // For event streams screenviews
        SCREENVIEW,

        // For event streams related to lifecycle of application
        LIFECYCLE,

        // For timed events
        TIMED_START, TIMED_END,

        // Track app launched from notifications
        NOTIFICATION,

        // Track clicks
        CLICK,

        // Track app launched from widgets
        WIDGET;

    }

    enum class EventCategory(val label: String) {
        LIFECYCLE("lifecycle"),
        SCROLL("scroll"),
        SWIPE("swipe"),
        ZOOM("zoom"),
        ROTATE_SCREEN("rotate_screen"),
        TAP("tap"),
        CLICK("click"),
        SCREEN_VIEW("screenview"),
        NOTIFICATION("notification"),
        UNCATEGORIZED("uncategorized");

        override fun toString(): String {
            return label
        }
    }

    // Return the Tracker's source name
    // When the returned name is 'unknown', device type can not be detected
    // In this case, default to 'app' source
    @VisibleForTesting
    internal fun getSourceName(deviceType: EnvironmentDetector.DeviceType?): String? =
            deviceType.toString().run {
                // For UNKNOWN, the result is the session tracker's device type when one exists
                // (the return exits the whole function), otherwise APP's string; any other type
                // returns its own toString, and a null type yields "null". Example: NOTIFICATION
                // returns NOTIFICATION's string, which logEventInternal then matches against
                // intentionalSources.
                if (deviceType == EnvironmentDetector.DeviceType.UNKNOWN) {
                    EnvironmentDetector.DeviceType.APP.toString().apply {
                        sessionTracker?.let {
                            return it.getDeviceType()
                        }
                    }
                } else {
                    this
                }
            }

    /**
     * Returns the current count and then increments it, so ids never repeat within this instance.
     */
    fun nextEventId() = eventCounter.getAndIncrement()

    fun getCookie(): HttpCookie? = Yi13nHolder.instance.getCookieData()?.cookie

    /**
     * A null type is treated as image download, and each type maps one-to-one onto the client's
     * telemetry type. The message is also echoed when the log level is Basic or Verbose. Does
     * nothing before start.
     */
    fun logTelemetry2(type: TelemetryEventType?, json: String?) {
        if (ensureInitialized()) {
            val c_type = when (type ?: TelemetryEventType.YSNTelemetryEventTypeImageDownload) {
                SnoopyTracker.TelemetryEventType.YSNTelemetryEventTypeParse -> I13nClient.TelemetryType.TelemetryEventTypeParse
                SnoopyTracker.TelemetryEventType.YSNTelemetryEventTypeImageDownload -> I13nClient.TelemetryType.TelemetryEventTypeImageDownload
                SnoopyTracker.TelemetryEventType.YSNTelemetryEventTypeTimeable -> I13nClient.TelemetryType.TelemetryEventTypeTimeable
                SnoopyTracker.TelemetryEventType.YSNTelemetryEventTypeViewRender -> I13nClient.TelemetryType.TelemetryEventTypeViewRender
                SnoopyTracker.TelemetryEventType.YSNTelemetryEventTypeNetworkComm -> I13nClient.TelemetryType.TelemetryEventTypeNetworkComm
            }
            Yi13nHolder.instance.logTelemetry(c_type, json)

            if (logLevel.level >= LogLevel.YSNLogLevelBasic.level) {
                EventLogger.logMessage("Telemetry - TelemetryType: $c_type, TelemetryJSON: $json")
            }
        }
    }

    /**
     * After start, listeners are told through recordError; before start, the key is dropped from
     * both caches so it won't be replayed.
     */
    @Synchronized
    fun removeParam(key: String) {
        if (ensureInitialized()) {
            notifyParamRemoved(key)
        } else {
            intParams.remove(key)
            stringParams.remove(key)
        }
    }

    @VisibleForTesting
    fun notifyParamRemoved(key: String) {
        listeners?.forEach {
            it.recordError(key)
        }
    }

    /**
     * Three keys go to the client holder whatever the init state, and "prop" is only logged as
     * rejected. Other non-null keys reach listeners after start, and a null value is passed
     * through. Before start they are cached only when both key and value are non-blank, and a
     * later call for the same key overwrites the earlier one.
     */
    @Synchronized
    fun setGlobalParam(key: String?, value: String?) {
        if (key == "tsrc") {
            Yi13nHolder.instance.setDownloadPartner(value)
        } else if (key == "_pnr") {
            Yi13nHolder.instance.setDownloadReferrer(value)
        } else if (key == "_dtr") {
            Yi13nHolder.instance.setDownloadDistributor(value)
        } else if (key == "prop") {
            if (logLevel.level >= LogLevel.YSNLogLevelBasic.level) {
                Log.debug("\$NPY", "Global param $key not set! The value should be an Integer")
            }
        } else if ((key != null) && ensureInitialized()) {
            notifyStringParam(key, value)
        } else if (key != null && !key.isBlank()) {
            value?.takeIf { !it.isBlank() }?.apply {
                stringParams[key] = this
            }
        }
    }

    /**
     * Used by the replay in start: int params reach listeners through setCounter, string params
     * through recordScreen.
     */
    @VisibleForTesting
    fun notifyIntParam(key: String, value: Int?) {
        listeners?.forEach {
            it.setCounter(key, value)
        }
    }

    @VisibleForTesting
    fun notifyStringParam(key: String, value: String?) {
        listeners?.forEach {
            it.recordScreen(key, value)
        }
    }

    /**
     * Only the first completed call configures the tracker; later ones return at once. Options are
     * read with !!, so a missing key throws NullPointerException, and a value of the wrong type
     * surfaces as ClassCastException.
     */
    @Synchronized
    @Throws(ClassCastException::class)
    fun start(options: SnoopyOptions) {
        if (initialized) {
            return
        }

        val application = options.get(OptionKeys.applicationKey)!!
        spaceId = options.get(OptionKeys.spaceIdKey)!!.toLong()
        this.environment = options.get(OptionKeys.environmentKey)
        this.flavor = options.get(OptionKeys.flavorKey)
        this.locationEnabled = options.get(OptionKeys.locationKey)!!
        this.optOutTargeting = options.get(OptionKeys.optOutTargetingKey)!!
        this.logLevel = options.get(OptionKeys.logLevelKey)!!
        this.delayFlush = options.get(OptionKeys.delayFlushKey)!!

        // Created before the main-thread check, so an off-thread call leaves an empty list and
        // initialized false, and a later call on the main thread can still finish setup.
        this.listeners = ArrayList()
        val context = application.applicationContext

        val startTime = SystemClock.elapsedRealtime()

        // Enforcing on main thread
        if (!isMainThread()) {
            // Reports the misuse through ReferrerUtils rather than throwing, then abandons start.
            ReferrerUtils.logException(IllegalStateException("Start method not called on Main thread!"), environment!!)
            return
        }

        // Observe session tracker object
        addObserver(SessionTracker.getInstance())

        //Add ForwardingStore to the list of listeners
        val forwardingStore = ForwardingStore(application, context, spaceId, environment!!, locationEnabled, logLevel, delayFlush)
        // ForwardingStore is given the flavor label and becomes the first entry in the listener
        // list.
        forwardingStore.recordScreen("flavor", flavor.toString())
        listeners?.add(forwardingStore)

        val currentTime = SystemClock.elapsedRealtime()
        // Elapsed milliseconds from just before the main-thread check to adding ForwardingStore,
        // reported as a custom performance param.
        PerformanceUtil.putCustomParam("i13NInit", currentTime - startTime)

        // Initialize partner manager
        PartnerInitializer(context, listeners, environment!!, logLevel)

        // PartnerInitializer above holds the same list object, so its background sends reach
        // ForwardingStore. Setting the flag before the replay and referrer steps makes
        // setGlobalParam below send straight to listeners instead of caching.
        initialized = true

        // Replay params cached before initialization
        replayStoredParams()

        // Inits AppLifecycleTracker to start tracking the session
        sessionTracker = AppLifecycleTracker(listeners!!, context, logLevel).also {
            // The lifecycle tracker shares the listener list and starts its session right after
            // its activity callbacks are registered.
            application.registerActivityLifecycleCallbacks(it!!.createCallbacks())
            it.onAppStart()
        }

        Log.debug("\$NPY", "Start method of \$NPY called")

        // An install referrer stored in the app's private partner preferences, if present, is sent
        // as a global param; since initialized is already true, it goes to the listeners as is,
        // even when blank.
        val referrer =
                context.getSharedPreferences("com.yahoo.mobile.client.android.snoopy.partner", Context.MODE_PRIVATE)
                        ?.getString("INSTALL_REFERRER", null)

        referrer?.let {
            getInstance().setGlobalParam("referrer", it)
        }
    }

    companion object {
        // Singleton instance of SnoopyTracker
        @Volatile
        private var instance: SnoopyTracker? = null
        /**
         * Set by setContainerMappings; null until then, which makes getContainerState return its
         * input.
         */
        private var containerStates: ConcurrentHashMap<String, ConcurrentHashMap<String, String>>? = null
        private var containerTypes: ConcurrentHashMap<String, String>? = null

        private val lock = Any()

        // Device types whose events may carry the intentional user action flag
        private val intentionalSources = arrayOf(EnvironmentDetector.DeviceType.NOTIFICATION.toString(), EnvironmentDetector.DeviceType.WIDGET.toString())

        /**
         * Double-checked locking: the volatile field lets the fast path skip the lock once the
         * instance exists.
         */
        fun getInstance(): SnoopyTracker {
            if (instance == null)
                synchronized(lock) {
                    if (instance == null)
                        instance = SnoopyTracker()
                }
            return instance!!
        }

        /**
         * Returns the input state when no mapping is set or the container type is unmapped. For a
         * mapped type it returns the inner lookup, which is null if the state is absent from that
         * type's map. Example: with {"a": {"open": "o"}}, ("a","open") gives "o", ("a","shut")
         * gives null, and ("b","shut") gives "shut".
         */
        fun getContainerState(containerType: String?, containerState: String): String? {
            var state : String? = containerState
            val states = SnoopyTracker.containerStates
            if (states != null) {
                if (states.containsKey(containerType)) {
                    state = states[containerType]!![containerState]
                }
            }
            return state
        }

        /**
         * Replaces both maps; they are kept by reference, so the caller's later edits show up in
         * lookups.
         */
        fun setContainerMappings(containerTypeMapping: ConcurrentHashMap<String, String>,
                                 containerStateMapping: ConcurrentHashMap<String, ConcurrentHashMap<String, String>>) {
            SnoopyTracker.containerTypes = containerTypeMapping
            SnoopyTracker.containerStates = containerStateMapping
        }
    }

    /**
     * Wraps the given listener so the client callback forwards its int result; a null listener
     * makes the callback a no-op. This method doesn't check initialization.
     */
    fun trackWebView2(view: WebView?, listener: OathAnalytics2.CompletionListener?) {

        Yi13nHolder.instance.trackWebView(view, object : I13nClient.CompletionListener {
            override fun onCompleted(param: Int) {
                listener?.onCompleted(param)
            }
        })
    }

    /**
     * Starts timing before dispatch. A listener gets the event only when its getCount bits overlap
     * mask: count 3 with mask 2 dispatches, and with mask 4 it is skipped. Unlike
     * logEventInternal, a mask of 0 reaches nobody. Names starting with app_ are rejected.
     */
    fun startTimedEvent(eventName: String?, timestamp: Long, userGenerated: Boolean, params: Map<String, Any>?, mask: Int, segments: String?, sdkName: String?, category: EventCategory?) {

        val deviceType = EnvironmentDetector.DeviceType.UNKNOWN
        if ((eventName != null) && ensureInitialized()) {
            if (eventName.startsWith("app_")) {
                Log.warn("\$NPY", "Not log event name which starts with app_")
                return
            }
            val eventParams: MutableMap<String, Any> = params?.toMutableParams() ?: HashMap()
            val eventType = EventType.TIMED_START
            val sourceName = getSourceName(deviceType)
            // Falls back to the LAUNCHING label before the session tracker exists.
            val lifecyclePrefix = (sessionTracker?.getLifecycleState()
                    ?: AppLifecycleTracker.AppState.LAUNCHING.toString())
            // Assemble event and call dispatch with it
            val event = TimedEvent(eventType, eventName!!, timestamp, eventParams, userGenerated, sourceName, lifecyclePrefix, segments, sdkName, nextEventId(), category)
            event.startTimer()

            listeners?.forEach {
                if (it.getCount() and mask != 0) {
                    it.dispatch(event)
                }
            }
        }
    }

    /**
     * Mirrors startTimedEvent but builds a TIMED_END event with timestamp 0 and doesn't start its
     * timer.
     */
    fun endTimedEvent(eventName: String?, userGenerated: Boolean, params: Map<String, Any>?, mask: Int, segments: String?, sdkName: String?, category: EventCategory?) {

        val deviceType = EnvironmentDetector.DeviceType.UNKNOWN
        if ((eventName != null) && ensureInitialized()) {
            if (eventName.startsWith("app_")) {
                Log.warn("\$NPY", "Not log event name which starts with app_")
                return
            }
            val eventParams: MutableMap<String, Any> = params?.toMutableParams() ?: HashMap()
            val eventType = EventType.TIMED_END
            val sourceName = getSourceName(deviceType)
            val lifecyclePrefix = (sessionTracker?.getLifecycleState() ?: AppLifecycleTracker.AppState.LAUNCHING.toString())
            // Assemble event and call dispatch with it
            val event = TimedEvent(eventType, eventName!!, 0, eventParams, userGenerated, sourceName, lifecyclePrefix, segments, sdkName, nextEventId(), category)

            listeners?.forEach {
                if (it.getCount() and mask != 0) {
                    it.dispatch(event)
                }
            }
        }
    }

    /**
     * False before start, when no session tracker exists.
     */
    fun isSessionActive(): Boolean = sessionTracker?.isForeground() ?: false

    /**
     * Category is NOTIFICATION for notification events and UNCATEGORIZED otherwise; extras and the
     * intentional-action flag are always null on this path.
     */
    fun logEvent(eventName: String?,
                 timestamp: Long,
                 eventType: EventType,
                 userGenerated: Boolean,
                 params: Map<String, Any>?,
                 listMaps: List<Map<String, String>>?,
                 mask: Int,
                 segments: String?) {

        logEventInternal(eventName, timestamp, eventType, userGenerated, params, listMaps, mask, segments, if(eventType == EventType.NOTIFICATION) EventCategory.NOTIFICATION else EventCategory.UNCATEGORIZED, null, null)
    }

    private fun Map<String, Any>.toMutableParams(): MutableMap<String, Any> = toMutableMap()

    /**
     * True only on the thread that owns the main looper; start depends on it.
     */
    @VisibleForTesting
    fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Notification and widget event types replace the UNKNOWN device type, which decides the
     * source name; other types go through getSourceName's session-tracker fallback.
     */
    fun logEventInternal(eventName: String?,
                         timestamp: Long,
                         eventType: EventType,
                         userGenerated: Boolean,
                         params: Map<String, Any>?,
                         listMaps: List<Map<String, String>>?,
                         mask: Int,
                         segments: String?,
                         category: EventCategory?,
                         extras : Map<String, Any>?,
                         intentionalAction: Boolean?) {
        if ((eventName != null) && ensureInitialized()) {
            var deviceType = EnvironmentDetector.DeviceType.UNKNOWN
            if (eventName.startsWith("app_")) {
                Log.warn("\$NPY", "The event $eventName cannot be logged. Please remove the prefix 'app_' from your event name. All event names starting with 'app_' are reserved for system and lifecycle events.")
                return
            }

            val eventParams: MutableMap<String, Any> = params?.toMutableParams() ?: HashMap()

            if (eventType == EventType.NOTIFICATION)
                deviceType = EnvironmentDetector.DeviceType.NOTIFICATION
            else if(eventType == EventType.WIDGET)
                deviceType = EnvironmentDetector.DeviceType.WIDGET

            val sourceName = getSourceName(deviceType)
            // The flag is attached only for notification or widget sources and only when the
            // caller passed a value.
            if (intentionalSources.contains(sourceName) && intentionalAction != null) {
                eventParams.put("ya_isIntentionalUserAction", intentionalAction)
            }

            val lifecyclePrefix = (sessionTracker?.buildSourceTag(sourceName)
                    ?: AppLifecycleTracker.AppState.LAUNCHING.toString())
            // A mask of 0 falls back to the default routing mask 2
            val routingMask = if (mask == 0) 2 else mask

            val event = SessionTracker.getInstance().createEvent(eventType, eventName, timestamp, eventParams, listMaps, userGenerated, sourceName, lifecyclePrefix, segments, nextEventId(), category, extras)

            listeners?.forEach {
                // Example: count 6 with the default mask 2 gives 6 and 2 = 2, so it dispatches;
                // count 1 gives 0 and is skipped.
                if (it.getCount() and routingMask != 0) {
                    it.dispatch(event)
                    // Observers hear of a screen view only after ForwardingStore dispatches it,
                    // once per matching ForwardingStore.
                    if (it is ForwardingStore) {
                        notifyScreenViewObservers(event)
                    }
                }
            }
        }
    }

    /**
     * Routes by type: timed types go to the timed methods, which ignore listMaps, extras and
     * intentionalAction. Notifications get NOTIFICATION in place of UNCATEGORIZED and lose their
     * extras. LIFECYCLE falls into the empty branch and is dropped.
     */
    fun logEventByType(eventName: String?,
                       eventType: EventType,
                       timestamp: Long,
                       userGenerated: Boolean,
                       params: Map<String, Any>?,
                       listMaps: List<Map<String, String>>?,
                       mask: Int,
                       segments: String?,
                       sdkName: String?,
                       category: EventCategory?,
                       extras : Map<String, Any>?,
                       intentionalAction: Boolean?) {
        when (eventType) {
            EventType.TIMED_START -> startTimedEvent(eventName, timestamp, userGenerated, params, mask, segments, sdkName, category)
            EventType.TIMED_END -> endTimedEvent(eventName, userGenerated, params, mask, segments, sdkName, category)
            EventType.STANDARD, EventType.SCREENVIEW, EventType.CLICK, EventType.WIDGET ->
                logEventInternal(eventName, timestamp, eventType, userGenerated, params, listMaps, mask, segments, category, extras, intentionalAction)
            EventType.NOTIFICATION -> logEventInternal(eventName, timestamp, eventType, userGenerated, params, listMaps, mask, segments,
                    if(category == EventCategory.UNCATEGORIZED) EventCategory.NOTIFICATION else category, null, intentionalAction)
            else -> {}
        }
    }
}
