/*
 * Builds the preference client: Retrofit with Gson decoding, the full HTTP client, and a Result
 * call adapter given an error converter and an error listener. PreferenceErrorConverter turns each
 * error body into a failure holding a PreferenceException, and uses ErrorCode.ParseFail when the
 * body yields no code. PreferenceErrorHandler then tracks the request as a preference error or as
 * a plain failure. The shared api is built once on first read, and createApi can build others for
 * another base URL.
 */
package app.api2

import app.analytics.EventBuilder
import app.analytics.events.preferenceError
import app.analytics.events.preferenceFailure
import app.api.AppConfig
import app.api.PreferenceApi
import app.extensions.trackPreferenceResult
import app.network.ClientFactory
import app.network.result.ResultCallAdapterFactory
import app.network.result.ResultCallAdapterFactory.ResultCallAdapterFactoryImpl
import com.google.gson.Gson
import com.quatador.mobile.client.android.abu.bus.model.preference.Error
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import okhttp3.HttpUrl
import okhttp3.Request
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object PreferenceRetrofit {
    private val baseUrl = AppConfig.bikePath

    fun createApi(baseUrl: String): PreferenceApi =
        Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(
                ResultCallAdapterFactoryImpl(PreferenceErrorHandler, PreferenceErrorConverter)
            )
            .client(ClientFactory.fullClient)
            .baseUrl(baseUrl)
            .build()
            .create(PreferenceApi::class.java)

    /** Request URL without the crumb query parameter, used for tracking. */
    private fun stripCrumb(request: Request): HttpUrl =
        request.url.newBuilder().removeAllQueryParameters("crumb").build()

    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads of api share one instance.
     */
    private val apiLazy = lazy { createApi(baseUrl) }
    val api: PreferenceApi
        get() = apiLazy.value

    private object PreferenceErrorConverter : ResultCallAdapterFactory.ResultHandler {
        override fun <T> resultOrThrow(response: Response<T>): Result<T>? {
            val errorString = response.errorBody()?.string()
            val error =
                try {
                    // Any parse exception becomes null, so the fallback branch below still yields
                    // a failure instead of throwing.
                    Gson().fromJson(errorString, Error::class.java)
                } catch (ignored: java.lang.Exception) {
                    null
                }
            return when {
                // For example, {"error":{"message":"x"}} has no code, so the failure carries the
                // raw body text with ErrorCode.ParseFail.
                error != null && error.error?.code != null ->
                    Result.failure(
                        PreferenceException(
                            error.error.message ?: "", error.error.code))
                else -> Result.failure(PreferenceException(errorString ?: "", ErrorCode.ParseFail))
            }
        }

        override fun <T> resultOf(response: Response<T>): Result<T>? {
            return null
        }
    }

    private object PreferenceErrorHandler : ResultCallAdapterFactory.ErrorListener {
        override fun onError(request: Request, code: Int?, exception: Throwable) {
            // For example, a request to .../prefs?crumb=abc&id=1 is tracked as .../prefs?id=1.
            val url = stripCrumb(request).toString()
            val error = (exception as? PreferenceException)?.error
            // The detailed event needs both an HTTP code and a PreferenceException whose error is
            // set; anything else, including a null code, is tracked as preferenceFailure.
            if (code != null && error != null) {
                EventBuilder().preferenceError(
                    code,
                    url,
                    request.method,
                    errorCode = error.code)
                    .trackPreferenceResult()
            } else {
                EventBuilder().preferenceFailure(
                    code, url, request.method)
                    .trackPreferenceResult()
            }
        }
    }
}
