package app.interceptors

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends a request again when it fails with an IOException, at most MAX_RETRIES more times; the
 * last failure is thrown.
 */
class RetryInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var retries = 0
        while (true) {
            try {
                return chain.proceed(chain.request())
            } catch (e: IOException) {
                if (retries++ == MAX_RETRIES) throw e
            }
        }
    }

    private companion object {
        const val MAX_RETRIES = 2
    }
}
