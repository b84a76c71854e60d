/*
 * Lazily builds the single BusTrackerApi client on the busPath host. It uses JsonSupport's
 * converter, the default HTTP client, and a Result call adapter without error handlers.
 */
package app.api2

import app.api.AppConfig
import app.api.BusTrackerApi
import app.network.ClientFactory
import app.network.parser.JsonSupport
import app.network.result.ResultCallAdapterFactory.ResultCallAdapterFactoryImpl
import retrofit2.Retrofit

object RouteRetrofit {
    val api: BusTrackerApi by
    lazy {
        Retrofit.Builder()
            .addConverterFactory(JsonSupport.converterFactory)
            .addCallAdapterFactory(ResultCallAdapterFactoryImpl())
            .client(ClientFactory.defaultClient)
            .baseUrl(AppConfig.busPath)
            .build()
            .create(BusTrackerApi::class.java)
    }
}
