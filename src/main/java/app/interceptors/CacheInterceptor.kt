package app.interceptors

import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Asks for a fresh answer on every request, so a stored copy is never served for data the user
 * has just changed.
 */
class CacheInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .cacheControl(CacheControl.FORCE_NETWORK)
            .build()
        return chain.proceed(request)
    }
}
