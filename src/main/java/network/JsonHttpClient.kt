/*
 * Builds OkHttp requests against a base URL and runs them as suspending calls that parse the
 * response body into a JSONObject. The companion's init must run before any instance is
 * constructed, because it creates the connection pool that every built OkHttpClient shares.
 * Instances come from Builder. getJson or postJson then build a request with buildRequest or
 * buildJsonRequest, pick a client lazily through ensureClient and await the body through
 * awaitBody. OkHttpClients are cached in the companion, so instances reuse a client built from
 * whichever instance needed it first.
 */
package network

import android.content.Context
import app.errors.MessageError
import java.net.HttpCookie
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.EMPTY_REQUEST
import org.json.JSONObject

class JsonHttpClient private constructor(builder: Builder) {

    private val baseUrl: String = builder.url
    private val userAgent: String = builder.userAgent
    private val timeoutMillis: Long = builder.timeoutMillis
    private val trustAllHosts: Boolean = builder.trustAllHosts
    private val interceptor: Interceptor? = builder.interceptor
    private val networkInterceptors: List<Interceptor>? = builder.networkInterceptors
    private val tag: String? = builder.tag
    private val cookieProvider: (() -> List<HttpCookie>)? = builder.cookieProvider
    /**
     * Set lazily by ensureClient from the shared companion clients and reused for every later call
     * on this instance.
     */
    private var client: OkHttpClient? = null

    /**
     * Fails fast unless the companion init ran, which also guarantees that connectionPool is
     * non-null in buildClient.
     */
    init {
        if (!initialized) {
            throw MessageError("JsonHttpClient is not initialized")
        }
    }

    /**
     * Runs on every request build, and a null provider or an empty cookie list adds no Cookie
     * header.
     */
    private fun addCookies(requestBuilder: Request.Builder): Request.Builder {
        val cookies = cookieProvider?.invoke() ?: return requestBuilder
        if (cookies.isNotEmpty()) {
            // Each cookie's toString() is joined with ';', so two cookies yield one Cookie header
            // holding both.
            val headerValue = cookies.joinToString(separator = ";") { it.toString() }
            requestBuilder.addHeader("Cookie", headerValue)
        }
        return requestBuilder
    }

    private fun buildClient(): OkHttpClient {
        val builder = OkHttpClient().newBuilder()
        builder.connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        // Non-null because construction requires init, which creates the pool, and all clients
        // built here share it.
        builder.connectionPool(connectionPool!!)

        if (interceptor != null) {
            builder.addInterceptor(interceptor)
        }
        val interceptors = networkInterceptors
        // Null and empty lists both skip this step, and entries are added as network interceptors
        // in list order.
        if (interceptors?.isNotEmpty() == true) {
            interceptors.forEach { builder.addNetworkInterceptor(it) }
        }

        return builder.build()
    }

    fun buildRequest(path: String, type: HttpMethod, params: List<NameValuePair>?): Request.Builder {
        // Plain concatenation with no separator, so the slash must come from either baseUrl or
        // path.
        val url = "$baseUrl$path"
        val requestBuilder = addCookies(
            Request.Builder()
                .header("Accept-Encoding", "identity")
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", userAgent)
                .addHeader("Accept-Version", "2.0")
        )

        if (tag != null) {
            requestBuilder.tag(tag)
        }

        when (type) {
            HttpMethod.GET -> {
                requestBuilder.get()
            }
            HttpMethod.DELETE -> {
                requestBuilder.delete()
            }
            HttpMethod.POST -> {
                val formBuilder = FormBody.Builder()
                // POST requires a non-null params list, and each pair becomes a form-encoded
                // field.
                params!!.forEach { formBuilder.add(it.name, it.value) }
                requestBuilder.post(formBuilder.build())
            }
            else -> {
                val formBuilder = FormBody.Builder()
                params!!.forEach { formBuilder.add(it.name, it.value) }
                requestBuilder.post(formBuilder.build())
            }
        }

        return requestBuilder
    }

    fun buildJsonRequest(uri: String, json: String?): Request.Builder {
        // A null json gives an empty body and no Content-Type header, but the request is still
        // sent as a POST.
        val body = if (json != null) {
            // Encoded as UTF-8 bytes with the application/json media type, which is then copied
            // into the Content-Type header below.
            json.toByteArray(Charset.forName("UTF-8")).toRequestBody(JSON_MEDIA_TYPE)
        } else {
            EMPTY_REQUEST
        }

        val url = baseUrl + uri
        val requestBuilder = Request.Builder()
            .removeHeader("User-Agent")
            .addHeader("User-Agent", userAgent)
            .addHeader("Accept-Encoding", "identity")

        if (json != null) {
            requestBuilder.addHeader("Content-Type", body.contentType().toString())
        }

        return addCookies(requestBuilder.url(url).post(body))
    }

    /**
     * Each shared client is built once from the settings of the instance that first needs it, so
     * later instances reuse that client even if their timeout or network interceptors differ.
     */
    fun ensureClient() {
        if (interceptor == null) {
            if (defaultClient == null) {
                defaultClient = buildClient()
            }
            client = defaultClient
        } else {
            if (interceptedClient == null) {
                interceptedClient = buildClient()
            }
            client = interceptedClient
        }
    }

    suspend fun getJson(path: String): JSONObject {
        val builder = buildRequest(path, HttpMethod.GET, null)
        // The client is resolved only on the first call and then kept in the client field.
        if (client == null) {
            ensureClient()
        }
        // awaitBody throws HttpException on a non-2xx status or a missing body, and the JSONObject
        // constructor throws JSONException if the text is not a JSON object.
        return JSONObject(client!!.newCall(builder.build()).awaitBody())
    }

    suspend fun postJson(path: String, json: JSONObject?): JSONObject {
        val requestBuilder = buildJsonRequest(path, json?.toString())
        if (client == null) {
            ensureClient()
        }
        return JSONObject(client!!.newCall(requestBuilder.build()).awaitBody())
    }

    class Builder(url: String) {
        val url: String = url
        var userAgent: String = ""
            private set
        /**
         * Connect timeout in milliseconds, so 10000 means ten seconds, and buildClient applies it
         * only to the connect phase.
         */
        var timeoutMillis: Long = 10000
            private set
        var trustAllHosts: Boolean = false
            private set
        var interceptor: Interceptor? = null
            private set
        var networkInterceptors: List<Interceptor>? = null
            private set
        var tag: String? = null
            private set
        var cookieProvider: (() -> List<HttpCookie>)? = null
            private set

        fun build(): JsonHttpClient {
            return JsonHttpClient(this)
        }

        /**
         * Returns Unit rather than the builder, so a call to it cannot be chained.
         */
        fun setCookieProvider(provider: () -> List<HttpCookie>) {
            this.cookieProvider = provider
        }

        fun setUserAgent(userAgent: String): Builder {
            this.userAgent = userAgent
            return this
        }

        fun setTrustAllHosts(trustAllHosts: Boolean): Builder {
            this.trustAllHosts = trustAllHosts
            return this
        }

        fun setNetworkInterceptors(interceptors: List<Interceptor>?): Builder {
            this.networkInterceptors = interceptors
            return this
        }

        fun setTag(tag: String?): Builder {
            this.tag = tag
            return this
        }
    }

    enum class HttpMethod {
        POST,
        GET,
        DELETE
    }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json".toMediaTypeOrNull()

        private var initialized = false
        private var appContext: Context? = null
        private var connectionPool: ConnectionPool? = null

        /**
         * Shared across all instances and built on first need by ensureClient, one for instances
         * without an interceptor and one for instances with one.
         */
        private var defaultClient: OkHttpClient? = null
        private var interceptedClient: OkHttpClient? = null

        @Volatile
        private var enabled = true

        /**
         * Only the first call has an effect, and later calls change nothing; only the application
         * context is kept, not the Context that is passed in.
         */
        fun init(cxt: Context) {
            if (!initialized) {
                if (appContext == null) {
                    appContext = cxt.applicationContext
                }

                if (connectionPool == null) {
                    connectionPool = ConnectionPool()
                }

                initialized = true
            }
        }
    }
}
