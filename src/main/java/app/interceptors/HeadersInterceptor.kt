package app.interceptors

import app.settings.UserAgentHolder
import com.quatador.mobile.client.android.abu.bus.core.account.CookieStoreProvider
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the app's User-Agent and the cookies of the signed-in user with every request.
 */
class HeadersInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("User-Agent", UserAgentHolder.getUserAgent())
            .header("Cookie", CookieStoreProvider.getCookieHeader())
            .build()
        return chain.proceed(request)
    }
}
