/*
 * Builds the loyalty client: Retrofit with Gson decoding, the logging HTTP client, and a Result
 * call adapter given an error converter and an error listener. When a response fails,
 * LoyaltyErrorConverter builds the failure from its error body. LoyaltyErrorHandler then sorts
 * each reported exception into a loyalty, parse or generic analytics event. The shared api is
 * built on first access, and createApi builds a separate instance for any other base URL.
 */
package app.api2

import androidx.annotation.VisibleForTesting
import app.analytics.EventBuilder
import app.analytics.events.genericError
import app.analytics.events.loyaltyError
import app.analytics.events.stopDialogError
import app.api.AppConfig
import app.extensions.trackLoyaltyPlantResult
import app.network.ClientFactory
import app.network.result.ResultCallAdapterFactory
import app.network.result.ResultCallAdapterFactory.ResultCallAdapterFactoryImpl
import com.google.gson.Gson
import com.quatador.mobile.client.android.abu.bus.model.loyalty.LoyaltyError
import com.quatador.mobile.client.android.abu.bus.model.loyalty.LoyaltyException
import okhttp3.Request
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object CrumbRetrofit {
    private val baseUrl = AppConfig.loyaltyPath

    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads still build one instance
     * against loyaltyPath.
     */
    val api: CrumbApi by lazy { createApi(baseUrl) }

    @VisibleForTesting
    fun createApi(baseUrl: String): CrumbApi =
        Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(
                ResultCallAdapterFactoryImpl(LoyaltyErrorHandler, LoyaltyErrorConverter))
            .client(ClientFactory.loggingClient)
            .baseUrl(baseUrl)
            .build()
            .create(CrumbApi::class.java)
}

/** Turns an error body into a failed result carrying a [LoyaltyException]. */
private object LoyaltyErrorConverter : ResultCallAdapterFactory.ResultHandler {
    override fun <T> resultOrThrow(response: Response<T>): Result<T>? {
        // Reading the error body consumes it, and a missing body becomes an empty string before
        // parsing.
        val errorString = response.errorBody()?.string().orEmpty()
        // Nothing here catches Gson's exception on malformed JSON, unlike the preference
        // converter.
        val error: LoyaltyError? = Gson().fromJson(
            errorString, LoyaltyError::class.java)
        val internalMessage = error?.error?.message ?: ""
        // Always a failure: without a parsed nested error the message is empty and the code is
        // null.
        return Result.failure(LoyaltyException(internalMessage, error?.error?.code))
    }

    override fun <T> resultOf(response: Response<T>): Result<T>? {
        // Returns null for every response, so this object only shapes error bodies.
        return null
    }
}

private object LoyaltyErrorHandler : ResultCallAdapterFactory.ErrorListener {
    override fun onError(request: Request, code: Int?, exception: Throwable) {
        when (exception) {
            is LoyaltyException ->
                code?.let {
                    EventBuilder().loyaltyError(
                        request = request,
                        code = code,
                        error = exception.errorMessage,
                        errorCode = exception.errorCode)
                        .trackLoyaltyPlantResult()
                }
            is com.google.gson.JsonParseException ->
                EventBuilder().stopDialogError(
                    request,
                    code,
                    error = exception)
                    .trackLoyaltyPlantResult()
            else ->
                EventBuilder().genericError(
                    request,
                    error = exception)
                    .trackLoyaltyPlantResult()
        }
    }
}
