package app.interceptors

import com.yahoo.mobile.client.share.logging.Log
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Logs every request with the response code; onRequest, when given, is also handed each request.
 */
class LoggingInterceptor(private val onRequest: ((Request) -> Unit)? = null) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        onRequest?.invoke(request)
        val response = chain.proceed(request)
        Log.debug(TAG, "${request.method} ${request.url} ${response.code}")
        return response
    }

    private companion object {
        const val TAG = "LoggingInterceptor"
    }
}
