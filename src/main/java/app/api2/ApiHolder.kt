/*
 * Builds one Retrofit client for RouteReportApi on first access and reuses it after that. It uses
 * Gson conversion, a result call adapter, the shared full HTTP client and the configured base URL.
 */
package app.api2

import app.api.AppConfig
import app.api.RouteReportApi
import app.network.ClientFactory
import app.network.result.ResultCallAdapterFactory.ResultCallAdapterFactoryImpl
import retrofit2.Retrofit

object ApiHolder {

    val api: RouteReportApi get() = apiLazy.value
    /**
     * Kotlin's lazy synchronizes by default, so concurrent first reads still build one instance.
     */
    private val apiLazy = lazy {
        Retrofit.Builder()
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .addCallAdapterFactory(ResultCallAdapterFactoryImpl())
            .client(ClientFactory.fullClient)
            .baseUrl(AppConfig.bikePath)
            .build()
            .create(RouteReportApi::class.java)
    }
}
