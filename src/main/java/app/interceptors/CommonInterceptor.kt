package app.interceptors

import app.api.CrumbProvider
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the crumb query parameter to requests that change data. GET and HEAD requests carry none,
 * so the crumb request itself does not ask for a crumb.
 */
class CommonInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.method == "GET" || request.method == "HEAD") return chain.proceed(request)
        val url = request.url.newBuilder()
            .addQueryParameter("crumb", CrumbProvider.getCrumbSynchronously())
            .build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}
