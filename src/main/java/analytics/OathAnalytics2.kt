package analytics

import android.app.Application
import android.content.Context
import android.webkit.WebView
import androidx.annotation.IntRange
import com.yahoo.mobile.client.share.logging.Log
import java.net.HttpCookie
import org.json.JSONObject
import analytics.SnoopyTracker.OptionKeys
import analytics.SnoopyTracker.SnoopyOptions

/**
 * The OathAnalytics class serves as the primary entry point to using
 * any functionality.
 */
object OathAnalytics2 {

    /**
     * Only setFlavor sets this, and initialize() uses it solely to decide whether to log the
     * missing-flavor warning.
     */
    private var initialized = false

    /**
     * This will enable/disable tracking in the SDK.
     *
     * @param enabled
     * - True for enabled, false for disabled.
     */
    @JvmStatic
    fun setEnabled(context: Context, enabled: Boolean) {
        Checks.ObjectUtils.requireNonNull(context, "Context cannot be null")
        OathAnalytics.applyConsent(context, enabled);
    }

    /**
     * Returns the cookie used for tracking requests.
     */
    @JvmStatic
    val cookie: HttpCookie?
        get() = OathAnalytics.getInstance().cookie

    /**
     * Returns true if the SDK is currently tracking.
     */
    @JvmStatic
    fun isReady(): Boolean {
        return OathAnalytics.isTracking()
    }

    /**
     * This method can be used to pass arbitrary JSON objects into the SDK.
     *
     * @param json
     * - The JSONObject body for configuration.
     */
    @JvmStatic
    fun addJsonObject(json: JSONObject) {
        OathAnalytics.applyRemoteConfig(json)
    }

    /**
     * Tracks a timed event with the given duration. Does nothing if the event name is not valid.
     *
     * @param eventName
     * - The name of this timed event.
     * @param duration
     * - The duration of the event.
     * @param customProperties
     * - Properties to associate with the event.
     */
    @JvmStatic
    fun trackTimedEvent(
        eventName: String,
        @IntRange(from = 1) duration: Long,
        customProperties: AnalyticsParams
    ) {
        // An invalid name is dropped silently, with no event and no error.
        if (!OathAnalytics.isValidKey(eventName)) {
            return
        }
        OathAnalytics.getInstance().trackTimedEvent(eventName, duration, customProperties)
    }

    /**
     * Tracks a typed event. Does nothing if the event name is not valid.
     *
     * @param eventName - The name of this event.
     * @param eventType - The type of event to process as; [EventType.STANDARD] if null.
     * @param eventTrigger - The cause of the event; [EventTrigger.UNCATEGORIZED] if null.
     * @param event - Properties to associate with the event; a default event if null.
     *
     */
    @JvmStatic
    fun trackEvent(
        eventName: String,
        eventType: EventType,
        eventTrigger: EventTrigger,
        event: AnalyticsEvent2?
    ) {
        if (!OathAnalytics.isValidKey(eventName)) {
            return
        }
        // A null event is replaced by createDefault(): not sampled, reason code USER_ANALYTICS,
        // start time 0.
        OathAnalytics
            .getInstance()
            .trackTypedEvent(
                eventName,
                Checks.ObjectUtils.firstNonNull(eventType, EventType.STANDARD),
                Checks.ObjectUtils.firstNonNull(eventTrigger, EventTrigger.UNCATEGORIZED),
                event ?: AnalyticsEvent2.createDefault()
            )
    }

    /**
     * This method allows developers to track network request events that are represented by
     * the URL, duration of the request, and the response code.
     *
     * @param name
     * The name of this network transaction.
     * @param url
     * The network URL which triggered this transaction.
     * @param duration
     * The duration of this request in milliseconds as seen on the client.
     * @param statusCode
     * The HTTP status code of the response.
     * @param properties
     * The properties of this request.
     */
    @JvmStatic
    fun trackNetworkRequest(
        name: String,
        url: String,
        @IntRange(from = 1) duration: Long,
        @IntRange(from = 100, to = 600) statusCode: Int,
        properties: EventBuilder
    ) {
        if (!OathAnalytics.isValidKey(name)) {
            return
        }
        // The IntRange annotations are lint hints only, so out-of-range durations and status codes
        // reach trackTelemetry unchanged.
        OathAnalytics.getInstance().trackTelemetry(name, url, duration, statusCode, properties)
    }

    /**
     * This method allows developers to track an event that occurs within a UI/Application.
     *
     * @param eventName
     * The name of this event.
     * @param properties
     * The properties of this request. It is a set of key value pairs
     * <String, String>.
     * @param ignoreSampling
     * Parameter to indicate whether or not this request should be sampled.
     */
    @JvmStatic
    fun trackUserEvent(eventName: String, properties: Map<String, String>?, ignoreSampling: Boolean) {
        if (!OathAnalytics.isValidKey(eventName)) {
            return
        }
        // properties may be null and is passed on as given.
        OathAnalytics.getInstance().trackEvent(eventName, properties, ignoreSampling)
    }

    /**
     * Tracks a cold start of the given type as a timed event.
     *
     * @param type
     * The type of the cold start
     * @param startInMillis
     * The custom cold start time to use
     * @param customProperties
     * Properties to associate with the event.
     */
    @JvmStatic
    fun trackColdStart(
        type: ColdStartType,
        @IntRange(from = 1) startInMillis: Long,
        customProperties: AnalyticsParams
    )  {
        // The type's toString() becomes the event name, and startInMillis is used as the duration.
        // A name that fails isValidKey is silently not tracked.
        trackTimedEvent(
            Checks.ObjectUtils.requireNonNull(
                type.toString(),
                "Cold Start Type cannot be null"
            ), startInMillis, customProperties
        )
    }

    /**
     * Attaches the given WebView to the SDK. If the SDK is not started the listener
     * is notified with -1.
     *
     * @param webView
     * The webView to be injected.
     * @param listener
     * The listener used to notify when injection has completed.
     */
    @JvmStatic
    fun attachWebView(webView: WebView?, listener: CompletionListener?) {
        // Before start, the webView is not attached and the listener gets -1. With a null
        // listener, the caller gets no signal at all.
        if (OathAnalytics.isReady()) {
            OathAnalytics
                .getInstance()
                .attachWebView(webView, listener)
        } else if (listener != null) {
            listener.onCompleted(-1)
        }
    }

    @JvmStatic
    fun setAttribute(key: String, value: String) {
        // The install referrer retriever uses this to set the "referrer" attribute.
        OathAnalytics.setProperty(key, value)
    }

    @JvmStatic
    fun removeAttribute(key: String) {
        OathAnalytics.clearKey(key)
    }

    private fun isInitialized(): Boolean {
        return initialized;
    }

    private fun setInitialized (initStat: Boolean) {
        initialized = initStat
    }

    @JvmStatic
    fun initBuilder(application: Application, @IntRange(from = 1) spaceId: Long): OathAnalyticsBuilder {
        return OathAnalyticsBuilder(application, spaceId)
    }

    class OathAnalyticsBuilder {
        val config: SnoopyOptions

        constructor(application: Application, spaceId: Long) {
            config = SnoopyOptions.build(application, spaceId)
        }

        fun setEnvironment(environment: AnalyticsEnvironment): OathAnalyticsBuilder {
            this@OathAnalyticsBuilder.config.put(OptionKeys.environmentKey, environment.library)
            return this
        }

        fun setFlavor(flavor: SdkEnvironment): OathAnalyticsBuilder {
            this@OathAnalyticsBuilder.config.put(OptionKeys.flavorKey, flavor.library)
            // Only setting a flavor marks initialization as configured; setting the environment or
            // log level does not.
            setInitialized(true)
            return this
        }

        /**
         * This may be called to initialize the Analytics service object that is provided
         * with this library.
         */
        fun initialize() {

            // The flag lives on the object, not on the builder, so a flavor set on any earlier
            // builder suppresses the warning. A missing flavor only logs; initialization still
            // proceeds.
            if(!isInitialized()) {
                Log.warn("OathAnalytics", "Flavor did not set during init of OA! App must define this for better counting their users on production and dogfood apps.")
            }
            OathAnalytics.initialize(this)
        }

        fun setLogLevel(logLevel: LogLevel): OathAnalyticsBuilder {
            // Stores the wrapped SnoopyLogLevel value rather than this enum constant.
            this@OathAnalyticsBuilder.config.put(OptionKeys.logLevelKey, logLevel.logLevelValue)
            return this
        }
    }

    /**
     * This interface is used with [attachWebView] to notify the caller of the result.
     */
    interface CompletionListener {

        /**
         * This method is called when the operation has completed.
         *
         * @param result The result code of the operation; -1 if the SDK is not started.
         */
        fun onCompleted(result: Int)

    }

}
