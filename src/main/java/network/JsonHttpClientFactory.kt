/*
 * Holds process-wide defaults and turns them into configured JsonHttpClient instances. initialize
 * must run first. It also calls JsonHttpClient.init, and only its first call stores the cookie
 * provider, the interceptors and the default user agent. create then applies those defaults plus
 * the per-call options through JsonHttpClient.Builder.
 */
package network

import android.content.Context
import android.text.TextUtils
import app.errors.MessageError
import java.net.HttpCookie
import okhttp3.Interceptor

object JsonHttpClientFactory {

    private var initialized = false

    private lateinit var cookieProvider: () -> List<HttpCookie>
    private var interceptors: List<Interceptor>? = null
    private lateinit var defaultUserAgent: String

    @JvmStatic
    fun create(
        host: String,
        useCookies: Boolean = false,
        tag: String? = null,
        trustAllHosts: Boolean = false,
        userAgent: String? = null
    ): JsonHttpClient {
        // Calling create before initialize throws MessageError instead of reaching the unset
        // lateinit fields.
        if (!initialized) {
            throw MessageError("JsonHttpClientFactory is not initialized")
        }

        val builder = JsonHttpClient.Builder(host).setTrustAllHosts(trustAllHosts)
        builder.setUserAgent(buildUserAgent(userAgent))
        // Cookies are attached only when useCookies is set, and otherwise the client sends no
        // Cookie header.
        if (useCookies) {
            builder.setCookieProvider(cookieProvider)
        }

        if (tag != null) {
            builder.setTag(tag)
        }

        if (interceptors != null) {
            builder.setNetworkInterceptors(interceptors)
        }

        return builder.build()
    }

    @JvmStatic
    fun initialize(context: Context, defaultUserAgent: String, cookieProvider: () -> List<HttpCookie>, interceptors: List<Interceptor>?) {
        // Runs on every call, which changes nothing after the first call because
        // JsonHttpClient.init ignores repeat calls.
        JsonHttpClient.init(context)
        if (!initialized) {
            this.cookieProvider = cookieProvider
            this.interceptors = interceptors
            this.defaultUserAgent = defaultUserAgent
            initialized = true
        }
    }

    private fun buildUserAgent(prefix: String?): String {
        val builder = StringBuilder()
        // TextUtils.isEmpty is true for null or empty input, so the prefix "X" yields "X; "
        // followed by the default, while null yields the default alone.
        if (!TextUtils.isEmpty(prefix)) {
            builder.append(prefix)
            builder.append("; ")
        }
        builder.append(defaultUserAgent)
        return builder.toString()
    }
}
