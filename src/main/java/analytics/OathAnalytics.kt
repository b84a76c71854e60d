/*
 * Acts as the central analytics facade: a process-wide singleton created once by initialize. Setup
 * wires the install-referrer retriever, the consent bridge, SnoopyTracker startup, privacy
 * registration, an async accessibility report and a listener queue, and records each step's time
 * with PerformanceUtil. Plain events, timed events and HTTP telemetry go to the shared
 * TelemetryLogger. Typed events go to SnoopyTracker and are then re-posted through the event queue
 * to every registered EventSink. Remote config can switch comScore on and push container-state
 * mappings into SnoopyTracker.
 */
package analytics

import android.app.Application
import android.content.Context
import android.os.SystemClock
import android.webkit.WebView
import androidx.annotation.IntRange
import com.comscore.Analytics
import com.comscore.ClientConfiguration
import com.comscore.PublisherConfiguration
import concurrency.ThreadPoolExecutorSingleton
import app.perf.PerformanceUtil
import privacy.IdentifiersProvider
import privacy.PrivacyLogger
import privacy.PrivacyManager
import analytics.SnoopyTracker.OptionKeys
import analytics.SnoopyTracker.SnoopyOptions
import analytics.SnoopyTracker
import java.net.HttpCookie
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements IdentifiersProvider so that PrivacyManager can query it after registerListeners; the
 * private constructor leaves initialize as the only place an instance is made.
 */
class OathAnalytics private constructor() : IdentifiersProvider {
    private lateinit var context: Application
    /**
     * Assigned only by AccessibilityInit, on a pool thread.
     */
    private lateinit var accessibilityProvider: AccessibilityCapabilities

    /**
     * Built in initialize from the application context; ComscoreStarter reads its consent data and
     * consentValue, so it must exist before startComscoreAsync runs.
     */
    lateinit var consentProvider: ComscoreBridge

    private lateinit var executor: ExecutorService

    /**
     * Receivers of typed events. Because the list is copy-on-write, sinks can be added or removed
     * while EventDispatcher iterates without a ConcurrentModificationException, and a running
     * dispatch sees the list as it was when iteration began.
     */
    val listeners = CopyOnWriteArrayList<EventSink>()
    /**
     * Null until the end of initialize; while it is null, dispatchListeners delivers nothing, so
     * typed events logged earlier reach SnoopyTracker but no sink.
     */
    private var eventQueue: SerialExecutor? = null

    private lateinit var installReferrerRetriever: InstallReferrerRetriever

    /**
     * Captures one typed event's fields so that delivery can happen later on the event queue,
     * after trackTypedEvent has returned.
     */
    private class EventDispatcher(
        private val eventName: String,
        private val eventType: EventType,
        private val spaceId: Long,
        private val isUserInteraction: Boolean,
        private val params: Map<String, Any>?,
        private val linkedViews: List<Map<String, String>>?,
        private val reasonCode: ReasonCode?,
        private val sdkName: String?,
        private val eventTrigger: EventTrigger,
    ) : Runnable {
        override fun run() {
            for (listener in instance.listeners) {
                listener.onEvent(
                    eventName,
                    eventType,
                    spaceId,
                    isUserInteraction,
                    params,
                    linkedViews,
                    reasonCode,
                    sdkName,
                    eventTrigger,
                )
            }
        }
    }

    /**
     * Forwards straight to TelemetryLogger, which applies the sampling decision; nothing goes to
     * SnoopyTracker or the listeners.
     */
    fun trackEvent(eventName: String, customParams: Map<String, String>?, networkAccess: Boolean) {
        core.logEventIfSampled(networkAccess, eventName, customParams)
    }

    fun trackTimedEvent(eventName: String, @IntRange(from = 0) durationMs: Long, map: AnalyticsParams) {
        // Every AnalyticsParams starts from createDefault, which sets this flag and the network
        // type, so both !! reads hold; custom params may be absent and are then passed as null.
        val hasNetworkAccess = map[EventParamKeys.factory.ignoreSamplingKey]!!
        val networkType = map[EventParamKeys.factory.networkTypeKey]!!
        val customParams = map[EventParamKeys.factory.customParamsKey]
        core.logDownload(hasNetworkAccess, eventName, durationMs, networkType, customParams)
    }

    fun trackTypedEvent(
        eventName: String,
        eventType: EventType,
        eventTrigger: EventTrigger,
        payload: AnalyticsEvent2?,
    ) {
        // A null payload is dropped without any logging or listener delivery.
        if (payload == null) {
            return
        }

        // These three keys are required: a payload missing any of them throws NullPointerException
        // before anything is logged. The remaining keys may be null.
        val userInteraction = payload[ParamKeys.userInteractionKey]!!
        val reasonCode = payload[ParamKeys.reasonCodeKey]!!
        val spaceId = payload[ParamKeys.spaceIdKey]!!
        val sdkName = payload[ParamKeys.sdkNameKey]
        val linkedViews = payload[ParamKeys.linkedViewsKey]
        val timedEventId = payload[ParamKeys.timedEventIdKey]
        val customParams = payload[ParamKeys.customParamsKey]
        val intentionalAction = payload[ParamKeys.intentionalActionKey]

        // Logs synchronously on the caller's thread, passing the library forms of the type,
        // trigger and reason code.
        SnoopyTracker.getInstance().logEventByType(
            eventName,
            eventType.libraryType,
            spaceId,
            userInteraction,
            customParams,
            linkedViews,
            reasonCode.code,
            sdkName,
            timedEventId,
            eventTrigger.libraryTrigger,
            null,
            intentionalAction,
        )

        // Then queues the same event for the sinks, this time with the app-side enums and the full
        // ReasonCode.
        dispatchListeners(
            eventName,
            eventType,
            spaceId,
            userInteraction,
            customParams,
            linkedViews,
            reasonCode,
            sdkName,
            eventTrigger,
        )
    }

    /**
     * Delivery is asynchronous: each event becomes one EventDispatcher handed to the event queue,
     * and the ?. call makes this a no-op until initialize has created the queue.
     */
    private fun dispatchListeners(
        eventName: String,
        eventType: EventType,
        spaceId: Long,
        isUserInteraction: Boolean,
        params: Map<String, Any>?,
        linkedViews: List<Map<String, String>>?,
        reasonCode: ReasonCode?,
        sdkName: String?,
        eventTrigger: EventTrigger,
    ) {
        instance.eventQueue?.execute(
            EventDispatcher(
                eventName,
                eventType,
                spaceId,
                isUserInteraction,
                params,
                linkedViews,
                reasonCode,
                sdkName,
                eventTrigger,
            ),
        )
    }

    /**
     * Reports one HTTP request's outcome. The ignore-sampling flag, the network type and every
     * numeric field must be present in the builder, because the !! reads and Number casts throw on
     * a missing value.
     */
    fun trackTelemetry(
        eventName: String,
        url: String,
        @IntRange(from = -1) durationMs: Long,
        @IntRange(from = 100, to = 600) statusCode: Int,
        telemetryParamMap: EventBuilder,
    ) {
        val keys = EventParamKeys.factory

        // isIntentional is true only when the app-state key exists and holds true; the key's
        // presence alone decides the first branch below.
        val hasState = telemetryParamMap.has(keys.appStateKey)
        val isIntentional = hasState && telemetryParamMap[keys.appStateKey]!!
        val forceLogging = telemetryParamMap[keys.ignoreSamplingKey]!!
        val retryCount = (telemetryParamMap[keys.numberOfRetriesKey] as Number).toInt()
        val pageTime = (telemetryParamMap[keys.startInMillisKey] as Number).toLong()
        val bytesDown = (telemetryParamMap[keys.bytesReceivedKey] as Number).toLong()
        val latency = (telemetryParamMap[keys.connectMillisecondsKey] as Number).toLong()
        val tlsTime = (telemetryParamMap[keys.sslTimeMillisecondsKey] as Number).toLong()
        val dns = (telemetryParamMap[keys.dnsResolutionMillisecondsKey] as Number).toLong()
        val uploadTime = (telemetryParamMap[keys.uploadMillisecondsKey] as Number).toLong()
        val networkType = telemetryParamMap[keys.networkTypeKey]!!
        val traceId = telemetryParamMap[keys.requestIdKey]
        val flowId = telemetryParamMap[keys.sessionIdKey]
        val ipAddress = telemetryParamMap[keys.serverIpKey]
        val customParams = telemetryParamMap[keys.customParamsKey]
        // When startInMillis is 0, the start is back-dated from now by the duration; for example,
        // now = 10,000 ms and durationMs = 250 gives 9,750.
        val adjustedStart = if (pageTime == 0L) (System.currentTimeMillis() - durationMs) else pageTime

        // Exactly one logger call is made. With app state it is logHttpResultWithAppState;
        // otherwise, with custom params, logHttpResult; otherwise logHttpRequestWithTimings. Only
        // the last one carries the TLS, DNS, connect and upload times and the server IP.
        if (hasState) {
            core.logHttpResultWithAppState(
                forceLogging,
                flowId,
                traceId,
                eventName,
                adjustedStart,
                durationMs,
                url,
                bytesDown,
                statusCode.toString(),
                retryCount,
                networkType,
                isIntentional,
                customParams,
            )
        } else if (customParams != null) {
            core.logHttpResult(
                forceLogging,
                flowId,
                traceId,
                eventName,
                adjustedStart,
                durationMs,
                url,
                bytesDown,
                statusCode.toString(),
                retryCount,
                networkType,
                customParams,
            )
        } else {
            core.logHttpRequestWithTimings(
                forceLogging,
                flowId,
                traceId,
                eventName,
                adjustedStart,
                durationMs,
                url,
                bytesDown,
                tlsTime,
                statusCode.toString(),
                retryCount,
                networkType,
                dns,
                latency,
                uploadTime,
                ipAddress,
            )
        }
    }

    /**
     * Contributes no identifiers to PrivacyManager; each call returns a new empty map.
     */
    override fun getIdentifiers(): Map<String, String> {
        return HashMap()
    }

    /**
     * Read from SnoopyTracker on every access, not cached.
     */
    val cookie: HttpCookie?
        get() = SnoopyTracker.getInstance().getCookie()

    /**
     * Called once from initialize: it installs an AnalyticsEventForwarder into PrivacyLogger and
     * registers this object as an identifiers client.
     */
    fun registerListeners() {
        PrivacyLogger.init(AnalyticsEventForwarder())
        PrivacyManager.registerClient(this)
    }

    /**
     * Starts SnoopyTracker with the builder's options.
     */
    fun setProperties(properties: SnoopyOptions) {
        SnoopyTracker.getInstance().start(properties)
    }

    fun attachWebView(webView: WebView?, completionListener: OathAnalytics2.CompletionListener?) {
        SnoopyTracker.getInstance().trackWebView2(webView, completionListener)
    }

    /**
     * Submitted once from initialize to the shared pool, so building the accessibility provider
     * and its metrics stays off the initializing thread. Its event goes through trackTypedEvent
     * and is therefore logged and offered to the sinks like any typed event.
     */
    private object AccessibilityInit : Runnable {
        override fun run() {
            instance.accessibilityProvider = createAccessibilityProvider(instance.context)
            val event = instance.accessibilityProvider.buildMetrics()
            // buildMetrics may return null, in which case nothing is tracked.
            if (event != null) {
                event.setSource("oathanalytics_android")
                instance.trackTypedEvent(
                    "accessibility",
                    EventType.STANDARD,
                    EventTrigger.UNCATEGORIZED,
                    event,
                )
            }
        }
    }

    companion object {
        /**
         * Assigned inside initialize; getInstance checks initialized first, so callers get an
         * IllegalStateException rather than an uninitialized-property error.
         */
        private lateinit var instance: OathAnalytics
        /**
         * Becomes true once SnoopyTracker has started and the privacy listeners are registered;
         * nothing here resets it.
         */
        private var initialized = false
        @JvmField
        @Volatile
        var comscoreStarted = false
        @JvmField
        @Volatile
        var comscoreEnabled = false
        /**
         * Fetched once when the companion loads; trackEvent, trackTimedEvent, trackTelemetry and
         * applyConsent all go through it.
         */
        private val core: TelemetryLogger = TelemetryLogger.getInstance()

        fun isReady(): Boolean {
            return initialized
        }

        /**
         * False before initialize whatever the key; afterwards, true when Checks.isNotEmpty
         * accepts the key.
         */
        fun isValidKey(key: String?): Boolean {
            return isReady() && Checks.isNotEmpty(key)
        }

        // Collects the short names and state overrides per container type and hands them to Snoopy.
        private fun parseContainerStates(payload: JSONObject) {
            val iterator = payload.keys()

            val containerMap = ConcurrentHashMap<String, String>()
            val stateGroups =
                ConcurrentHashMap<String, ConcurrentHashMap<String, String>>()

            while (iterator.hasNext()) {
                val containerTypeKey = iterator.next()
                // optJSONObject yields null for a value that is not an object, so such an entry
                // adds nothing to either map.
                val containerObj = payload.optJSONObject(containerTypeKey)

                val shortValue = containerObj?.optString("short")
                if (shortValue != null && !shortValue.isBlank()) {
                    containerMap[containerTypeKey] = shortValue
                }

                val stateObj = containerObj?.optJSONObject("state")
                if (stateObj != null) {
                    val stateIterator = stateObj.keys()
                    val stateMap = ConcurrentHashMap<String, String>()

                    while (stateIterator.hasNext()) {
                        val containerStateKey = stateIterator.next()
                        val stateValue = stateObj.optString(containerStateKey)

                        // Blank state values are skipped: {"open":"o","closed":""} keeps only
                        // open=o, and a container whose states are all blank gets no group.
                        if (stateValue != null && !stateValue.isBlank()) {
                            stateMap[containerStateKey] = stateObj.optString(containerStateKey)
                        }
                    }

                    if (stateMap.size > 0) {
                        stateGroups[containerTypeKey] = stateMap
                    }
                }
            }
            // Both maps are handed over together once the whole payload has been walked, even when
            // they are empty.
            SnoopyTracker.setContainerMappings(containerMap, stateGroups)
        }

        /**
         * Runs on the shared pool, submitted by startComscoreAsync; the initialized check throws
         * on that pool thread, not to the caller.
         */
        private object ComscoreStarter : Runnable {
            override fun run() {
                if (!initialized) {
                    throw IllegalStateException("Analytics not initialized!")
                }

                val consentData: Map<String, String>? = instance.consentProvider.getConsentData()
                // Starts comScore only once, only while a SnoopyTracker session is active, and
                // only when the consent bridge returns a non-empty map; otherwise it returns and a
                // later run may try again.
                if (!comscoreStarted &&
                    isTracking() &&
                    (consentData != null && consentData.isNotEmpty())
                ) {
                    val configuration: ClientConfiguration =
                        PublisherConfiguration.Builder().publisherId("YOUR_COMSCORE_PUBLISHER_ID")
                            .secureTransmission(true).build()

                    val labels: MutableMap<String, String> = HashMap()
                    // The consent value is added as a persistent label on this publisher
                    // configuration.
                    labels["cs_ucfr"] = instance.consentProvider.consentValue

                    configuration.addPersistentLabels(labels)

                    Analytics.getConfiguration().addClient(configuration)
                    // Starts with the application context, after the client has been registered on
                    // the global configuration.
                    Analytics.start(instance.context.applicationContext)

                    comscoreStarted = true
                }
            }
        }

        fun getInstance(): OathAnalytics {
            if (!initialized) {
                throw IllegalStateException("Analytics not initialized!")
            }
            return instance
        }

        @Synchronized
        fun initialize(initializer: OathAnalytics2.OathAnalyticsBuilder) {
            val start = SystemClock.elapsedRealtime()

            if (!initialized) {
                instance = OathAnalytics()
                // The builder config must hold the application, since !! throws otherwise, and
                // every later step uses this context.
                instance.context = initializer.config[OptionKeys.applicationKey]!!

                var t0 = SystemClock.elapsedRealtime()
                instance.installReferrerRetriever = InstallReferrerRetriever()
                instance.installReferrerRetriever.start(instance.context)
                PerformanceUtil.putCustomParam(
                    "InstallReferrerInit",
                    SystemClock.elapsedRealtime() - t0,
                )

                instance.consentProvider =
                    ComscoreBridge(instance.context.applicationContext)

                t0 = SystemClock.elapsedRealtime()
                // SnoopyTracker must be started here, before setProperty below writes a global
                // param through it.
                instance.setProperties(initializer.config)
                PerformanceUtil.putCustomParam(
                    "SnoopyInit",
                    SystemClock.elapsedRealtime() - t0,
                )

                instance.registerListeners()
                initialized = true

                // Records the SDK version as a global SnoopyTracker param.
                setProperty("oasdkver", "9.2.0")

                instance.executor = ThreadPoolExecutorSingleton.getInstance()
                instance.executor.execute(AccessibilityInit)

                // The listener queue wraps the same shared pool; until this assignment,
                // dispatchListeners drops deliveries.
                instance.eventQueue = SerialExecutor(instance.executor)
            }

            val total = SystemClock.elapsedRealtime() - start
            PerformanceUtil.putCustomParam("OathAnalyticsInit", total)
        }

        val isEnabled: Boolean
            get() = initialized

        /**
         * Reflects SnoopyTracker's session state; ComscoreStarter requires it to be true.
         */
        fun isTracking(): Boolean {
            return SnoopyTracker.getInstance().isSessionActive()
        }

        fun createAccessibilityProvider(context: Context): AccessibilityCapabilities {
            return AccessibilityCapabilities(context)
        }

        /**
         * Passes the consent flag and context to TelemetryLogger without checking the initialized
         * flag.
         */
        fun applyConsent(context: Context, enabled: Boolean) {
            core.initialize(enabled, context)
        }

        /**
         * Each setting is read in its own try, so a missing or malformed comScore flag does not
         * stop the container overrides from being applied.
         */
        fun applyRemoteConfig(jsonObject: JSONObject) {
            try {
                val overrideComscore = jsonObject.getBoolean("enableComscore")
                // Only true acts, by enabling and starting comScore; false leaves the current
                // state unchanged.
                if (overrideComscore) {
                    comscoreEnabled = true
                    startComscoreAsync()
                }
            } catch (e: JSONException) {
                // a missing or malformed entry leaves the current setting in place
            }

            try {
                val containerStates = jsonObject.getJSONObject("containerStateOverrides")
                if (containerStates != null) {
                    parseContainerStates(containerStates)
                }
            } catch (e: JSONException) {
                // a missing or malformed entry leaves the current setting in place
            }
        }

        @Throws(IllegalStateException::class)
        fun startComscoreAsync() {
            // Returns at once; ComscoreStarter's checks, and any exception they throw, happen on
            // the pool thread.
            ThreadPoolExecutorSingleton.getInstance().execute(ComscoreStarter)
        }

        fun clearKey(key: String) {
            SnoopyTracker.getInstance().removeParam(key)
        }

        /**
         * Writes through SnoopyTracker's global params; clearKey removes a key by the same name.
         */
        fun setProperty(key: String, value: String) {
            SnoopyTracker.getInstance().setGlobalParam(key, value)
        }
    }
}
