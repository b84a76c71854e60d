// Stand-in for the YI13N analytics client library (i13n.I13nClient), which no registry serves.
// Only the members that analytics/* calls. Events are queued as JSON and posted to the collector
// server on flush() or when the queue is full.
package i13n

import android.app.Application
import android.webkit.WebView
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URL
import java.util.Properties
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import params.ClickParams
import params.EventParams
import params.LinkViews

class I13nClient private constructor(private val properties: Properties) {

    interface CompletionListener {
        fun onCompleted(param: Int)
    }

    enum class Environment { STAGING, PROD }

    enum class LifecycleEvent { APP_ACTIVE, APP_INACTIVE, APP_START, APP_STOP }

    enum class TelemetryType {
        TelemetryEventTypeTimeable,
        TelemetryEventTypeNetworkComm,
        TelemetryEventTypeParse,
        TelemetryEventTypeViewRender,
        TelemetryEventTypeImageDownload,
    }

    class CookieData(val cookie: HttpCookie?)

    private val executor = Executors.newSingleThreadExecutor()
    private val queue = ArrayList<JSONObject>()
    private val batchParams = HashMap<String, Any?>()

    fun forceRefreshAsync(listener: CompletionListener) {
        executor.execute { listener.onCompleted(0) }
    }

    fun logEvent(name: String, params: EventParams) = logEvent(0L, name, params)

    fun logEvent(spaceId: Long, name: String, params: EventParams) = add("event", name, spaceId, params.pairs, null)

    fun logEvent(spaceId: Long, name: String, params: EventParams, links: LinkViews) =
        add("event", name, spaceId, params.pairs, links.views)

    fun logScreenview(name: String, params: EventParams) = logScreenview(name, 0L, params)

    fun logScreenview(name: String, spaceId: Long, params: EventParams) = add("screenview", name, spaceId, params.pairs, null)

    fun logScreenview(name: String, spaceId: Long, params: EventParams, links: LinkViews) =
        add("screenview", name, spaceId, params.pairs, links.views)

    fun logLifeCycleEvent(event: LifecycleEvent, params: EventParams) = add("lifecycle", event.name, 0L, params.pairs, null)

    fun logClick(spaceId: Long, params: EventParams, clickParams: ClickParams?) =
        add("click", "click", spaceId, params.pairs + (clickParams?.pairs ?: emptyMap()), null)

    fun logTelemetry(type: TelemetryType, json: String?) = add("telemetry", type.name, 0L, mapOf("json" to json), null)

    fun setBatchParam(key: String, value: Any?) = synchronized(batchParams) { batchParams[key] = value }

    fun removeBatchParam(key: String) = synchronized(batchParams) { batchParams.remove(key) }

    fun setDownloadPartner(value: String?) = setBatchParam("tsrc", value)

    fun setDownloadReferrer(value: String?) = setBatchParam("_pnr", value)

    fun setDownloadDistributor(value: String?) = setBatchParam("_dtr", value)

    fun getCookieData(): CookieData? = null

    /** The stand-in keeps no visit history: 0 means no first visit is known. */
    fun getFirstVisitTimestamp(): Long = 0L

    fun trackWebView(view: WebView?, listener: CompletionListener) {
        listener.onCompleted(if (view == null) -1 else 0)
    }

    fun flush() {
        val batch = synchronized(queue) { ArrayList(queue).also { queue.clear() } }
        if (batch.isEmpty()) return
        val body = JSONObject()
            .put("appspid", properties.getProperty("appspid"))
            .put("devmode", properties.getProperty("devmode"))
            .put("batch", JSONObject(synchronized(batchParams) { HashMap(batchParams) } as Map<*, *>))
            .put("events", JSONArray(batch))
        executor.execute {
            try {
                val connection = URL(COLLECTOR_URL).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                connection.responseCode
                connection.disconnect()
            } catch (e: Exception) {
                // the batch is dropped when the collector cannot be reached
            }
        }
    }

    private fun add(kind: String, name: String, spaceId: Long, params: Map<String?, Any?>, links: List<Map<String, String>>?) {
        val event = JSONObject()
            .put("type", kind)
            .put("name", name)
            .put("ts", System.currentTimeMillis())
            .put("spaceid", if (spaceId > 0) spaceId.toString() else properties.getProperty("appspid"))
            .put("params", JSONObject(params.filterKeys { it != null } as Map<*, *>))
        links?.let { event.put("links", JSONArray(it)) }
        val full = synchronized(queue) {
            queue.add(event)
            queue.size >= MAX_QUEUE
        }
        if (full) flush()
    }

    companion object {
        /**
         * The collector server. Read once: the bus.server system property, when set (e.g.
         * "http://localhost:8080/" for local stand-in servers), replaces the base address, as in
         * app.network.ServerUrls.
         */
        val COLLECTOR_URL: String =
            (System.getProperty("bus.server") ?: "https://analytics.example/").trimEnd('/') + "/v1/events"
        private const val MAX_QUEUE = 20

        fun create(application: Application, properties: Properties): I13nClient = I13nClient(properties)
    }
}
