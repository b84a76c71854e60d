/*
 * Gates telemetry events behind an enabled flag and a random per-name sample, then builds each
 * accepted event into a JSON object on a shared thread pool, hands its string to the recorder and
 * echoes it to the debug log. Every public log method follows the same path: the shouldLog check
 * and a copy of any custom parameters happen on the caller's thread, then JSON building, sendJson
 * and log run inside executor.execute. initialize must run first, because until it sets enabled
 * every gated method drops its event. The companion holds the single eagerly created instance and
 * helpers that label the current connection.
 */
package analytics

import analytics.SnoopyTracker.TelemetryEventType
import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings
import androidx.annotation.IntRange
import androidx.annotation.VisibleForTesting
import com.yahoo.mobile.client.share.logging.Log
import concurrency.ThreadPoolExecutorSingleton
import org.json.JSONException
import org.json.JSONObject
import java.util.ConcurrentModificationException
import java.util.Random
import java.util.concurrent.Executor

class TelemetryLogger private constructor() {
    /**
     * Read by shouldLog on the caller's thread, so tasks already queued on the executor still run
     * if it later turns false.
     */
    private var enabled = false
    /**
     * Publish rate used when samplingRates has no entry for the name; at 1.0 passesSampling never
     * rolls.
     */
    private var sampleRate = 1.0f
    /**
     * A present key with a null value counts as rate 0, values above 1 pass without a roll and
     * negatives are clamped to 0.
     */
    private var samplingRates: MutableMap<String, Float>? = null
    private var networkType = "unknown"
    private val executor: Executor = ThreadPoolExecutorSingleton.getInstance()
    private val random = Random(System.currentTimeMillis())
    private val eventTimestamps: MutableMap<String, Long> = HashMap<String, Long>()
    private val recorder: SnoopyTracker = SnoopyTracker.getInstance()

    companion object InternalTelemetryCompanion {
        private val instance = TelemetryLogger()
        fun getInstance(): TelemetryLogger = instance

        // Null or not connected/connecting gives "unknown"; mobile reports the platform's subtype
        // name, WiMAX is reported as "wwan", and unlisted types fall back to "unknown".
        fun networkTypeOf(netInfo: NetworkInfo?): String {
            if (netInfo == null || !netInfo.isConnectedOrConnecting) return "unknown"
            return when (netInfo.type) {
                ConnectivityManager.TYPE_MOBILE -> netInfo.subtypeName
                ConnectivityManager.TYPE_WIFI -> "wifi"
                ConnectivityManager.TYPE_WIMAX -> "wwan"
                ConnectivityManager.TYPE_BLUETOOTH -> "bluetooth"
                ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                else -> "unknown"
            }
        }

        /** The device's Android ID; empty without a context. */
        @SuppressLint("HardwareIds")
        fun getDeviceId(context: Context?): String =
            context?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }.orEmpty()

        // A null context, a missing connectivity service or no active network all end as "unknown"
        // through networkTypeOf.
        fun getNetworkType(context: Context?): String {
            if (context == null) return "unknown"
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            return networkTypeOf(cm?.activeNetworkInfo)
        }
    }

    /**
     * Both the bundled resource flag and the app configuration must be true; either one false
     * disables every gated method.
     */
    fun initialize(appConfigLogging: Boolean, context: Context) {
        enabled = context.resources.getBoolean(R.bool.enable_snoopy_logging) && appConfigLogging
    }

    fun getEnabled(): Boolean = enabled

    /**
     * Sampling is keyed by eventName here. sampleOverride both skips the roll and, through
     * sendJson, adds c-ignore_sampling to the JSON. Duration is written as a string, so 1500 is
     * sent as "1500".
     */
    fun logDownload(sampleOverride: Boolean, eventName: String, @IntRange(from = 0L) duration: Long, networkType: String, customParams: Map<String, String>?) {
        if (!shouldLog(sampleOverride, eventName)) return
        // Copied before the hand-off so that later changes to the caller's map do not reach the
        // background JSON; a failed copy drops only the custom keys.
        val params = copyParams(customParams)

        executor.execute {
            val json = JSONObject()
            putParamSafely(json, "ver", "9.2.0")
            putParamSafely(json, "name", eventName)
            putParamSafely(json, "dur", duration.toString())
            putParamSafely(json, "nwt", networkType)
            // Custom keys get a prefix, so "screen" becomes "c-screen" and cannot overwrite the
            // fixed fields.
            params?.forEach { (k, v) ->
                putParamSafely(json, "c-$k", v)
            }

            sendJson(sampleOverride, TelemetryEventType.YSNTelemetryEventTypeTimeable, json)
            log(message = json.toString(), level = 3)
        }
    }

    /**
     * Sampling is keyed by the URL. The Range suppression lets duration, whose annotation starts
     * at -1, pass into buildParamsJson, whose annotation starts at 0.
     */
    @SuppressLint("Range")
    fun logHttpRequestWithTimings(sampledEvent: Boolean, sId: String?, rId: String?, name: String, @IntRange(from = 0L) startTime: Long, @IntRange(from = -1L) duration: Long, url: String, @IntRange(from = 0L) receivedBytes: Long, @IntRange(from = 0L) sslTime: Long, httpStatus: String, @IntRange(from = 0L, to = 10L) retries: Int, networkTypeName: String, @IntRange(from = 0L) dnsTime: Long, @IntRange(from = 0L) connTime: Long, @IntRange(from = 0L) uploadTime: Long, serverIp: String?) {
        if (!shouldLog(sampledEvent, url)) return

        executor.execute {
            // No custom parameters are passed here, so the JSON holds the common request fields
            // plus the timing keys below.
            val json = buildParamsJson(sId, rId, name, startTime, duration, url, receivedBytes, httpStatus, retries, networkTypeName, null)
            putParamSafely(json, "ssl", sslTime.toString())
            putParamSafely(json, "dns", dnsTime.toString())
            putParamSafely(json, "con", connTime.toString())
            putParamSafely(json, "up", uploadTime.toString())
            // With a null serverIp the sip key is left out entirely.
            if (serverIp != null) {
                putParamSafely(json, "sip", serverIp)
            }

            sendJson(sampledEvent, TelemetryEventType.YSNTelemetryEventTypeNetworkComm, json)
            log(message = json.toString(), level = 3)
        }
    }

    @SuppressLint("Range")
    fun logHttpResultWithAppState(sampledEvent: Boolean, sId: String?, rId: String?, name: String, @IntRange(from = 0L) startTime: Long, @IntRange(from = -1L) duration: Long, url: String, @IntRange(from = 0L) receivedBytes: Long, statusCode: String?, @IntRange(from = 0L, to = 10L) retries: Int, networkType: String, appForegrounded: Boolean, customParams: Map<String, String>?) {
        if (!shouldLog(sampledEvent, url)) return
        val params = copyParams(customParams)

        executor.execute {
            // A null statusCode leaves httpstatus out, since JSONObject.put with a null value
            // removes the key instead of storing it.
            val json = buildParamsJson(sId, rId, name, startTime, duration, url, receivedBytes, statusCode, retries, networkType, params)
            val state = if (appForegrounded) "foreground" else "background"
            putParamSafely(json, "app_state", state)

            sendJson(sampledEvent, TelemetryEventType.YSNTelemetryEventTypeNetworkComm, json)
            log(message = json.toString(), level = 3)
        }
    }

    @SuppressLint("Range")
    fun logHttpResult(sampledEvent: Boolean, sId: String?, rId: String?, name: String, @IntRange(from = 0L) startTime: Long, @IntRange(from = -1L) duration: Long, url: String, @IntRange(from = 0L) receivedBytes: Long, httpStatus: String, @IntRange(from = 0L, to = 10L) retries: Int, networkType: String, customParams: Map<String, String>?) {
        if (!shouldLog(sampledEvent, url)) return
        val params = copyParams(customParams)

        executor.execute {
            val json = buildParamsJson(sId, rId, name, startTime, duration, url, receivedBytes, httpStatus, retries, networkType, params)
            sendJson(sampledEvent, TelemetryEventType.YSNTelemetryEventTypeNetworkComm, json)
            log(message = json.toString(), level = 3)
        }
    }

    /**
     * Adds the enabled and sampling gate that logEvent never checks itself; logEvent still marks
     * the event with c-ignore_sampling.
     */
    fun logEventIfSampled(logEvent: Boolean, eventName: String, params: Map<String, String>?) {
        if (shouldLog(logEvent, eventName)) {
            logEvent(eventName, params)
        }
    }

    /**
     * Not gated: it sends even before initialize or while disabled, and always passes true to
     * sendJson.
     */
    fun logEvent(eventName: String, params: Map<String, String>?) {
        val paramsCopy = copyParams(params)

        executor.execute {
            val json = JSONObject()
            putParamSafely(json, "ver", "9.2.0")
            putParamSafely(json, "name", eventName)
            paramsCopy?.forEach { (k, v) ->
                putParamSafely(json, "c-$k", v)
            }

            sendJson(true, TelemetryEventType.YSNTelemetryEventTypeTimeable, json)
            log(message = json.toString(), level = 3)
        }
    }

    /**
     * A JSONException is logged at level 6 and only that key is skipped, so one bad value does not
     * lose the event.
     */
    private fun putParamSafely(json: JSONObject, key: String, value: Any?) {
        try {
            json.put(key, value)
        } catch (e: JSONException) {
            log("Error: ${e.message}", 6)
        }
    }

    /**
     * Null, empty and a copy that hits ConcurrentModificationException all return null, which
     * callers treat as no custom parameters.
     */
    fun copyParams(source: Map<String, String>?): Map<String, String>? {
        if (source.isNullOrEmpty()) return null
        return try {
            copyMap(source)
        } catch (e: ConcurrentModificationException) {
            log("Exception while doing shallow copy. ${e.message}", 6)
            null
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun copyMap(source: Map<String, String>): HashMap<String, String> = HashMap(source)

    /**
     * sid and rid are written only when given, numbers are stored as decimal strings and custom
     * keys get the c- prefix.
     */
    private fun buildParamsJson(sessionId: String?, requestId: String?, method: String?, @IntRange(from = 0L) startTime: Long, @IntRange(from = 0L) duration: Long, url: String?, @IntRange(from = 0L) receivedBytes: Long, statusCode: String?, @IntRange(from = 0L, to = 10L) retries: Int, networkType: String, customParams: Map<String, String>?): JSONObject {
        val json = JSONObject()
        sessionId?.let { putParamSafely(json, "sid", it) }
        requestId?.let { putParamSafely(json, "rid", it) }
        putParamSafely(json, "ver", "9.2.0")
        putParamSafely(json, "name", method)
        putParamSafely(json, "stms", startTime.toString())
        putParamSafely(json, "dur", duration.toString())
        putParamSafely(json, "url", url)
        putParamSafely(json, "bytes_recv", receivedBytes.toString())
        putParamSafely(json, "httpstatus", statusCode)
        putParamSafely(json, "retries", retries.toString())
        putParamSafely(json, "nwt", networkType)
        customParams?.forEach { (k, v) ->
            putParamSafely(json, "c-$k", v)
        }
        return json
    }

    /**
     * Runs after all other keys are put, so the marker overwrites any custom parameter named
     * ignore_sampling.
     */
    private fun sendJson(sampledEvent: Boolean, type: TelemetryEventType, json: JSONObject) {
        if (sampledEvent) {
            putParamSafely(json, "c-ignore_sampling", true)
        }
        recorder.logTelemetry2(type, json.toString())
    }

    /**
     * A true override skips the roll but never the enabled check.
     */
    private fun shouldLog(override: Boolean, eventName: String): Boolean = enabled && (override || passesSampling(eventName))

    /**
     * Traced with a rate of 0.25: a roll of 0.6 exceeds it and the event is skipped, while a roll
     * of 0.1 passes. A rate of exactly 1.0 returns true without rolling.
     */
    private fun passesSampling(name: String): Boolean {
        if (name == "") return false

        // Sampling logic
        var publishRate = sampleRate
        // When samplingRates is null only sampleRate applies, and neither the above-1 shortcut nor
        // the clamp runs.
        if (samplingRates != null) {
            if (samplingRates!!.containsKey(name)) {
                publishRate = samplingRates!![name] ?: 0.0f
            }
            if (publishRate > 1.0f) return true
            if (publishRate < 0) publishRate = 0.0f
        }

        // Check if we pass the sample rate
        if (publishRate != 1.0f) {
            val randomFloat = random.nextFloat()
            if (randomFloat > publishRate) {
                log("Skipping event - dice roll: $randomFloat", 3)
                log("Name: $name", 3)
                return false
            }
        }
        return true
    }

    @VisibleForTesting
    fun log(message: String, level: Int) {
        // Everything is dropped while the library log level is above 3; levels other than 3, 5 and
        // 6 are ignored.
        if (Log.logLevel > 3) return
        when (level) {
            3 -> Log.debug("Telemetry", message)
            5 -> Log.warn("Telemetry", message)
            6 -> Log.error("Telemetry", message)
        }
    }

}
