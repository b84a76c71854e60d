/*
 * Lazily builds the single PlacesApi client on the routePath host. It decodes with JsonSupport's
 * converter over the plain HTTP client, with a Result call adapter that has no error handlers.
 */
package app.api2

import app.api.AppConfig
import app.network.ClientFactory
import app.network.parser.JsonSupport
import app.network.result.ResultCallAdapterFactory.ResultCallAdapterFactoryImpl
import retrofit2.Retrofit

object PlacesRetrofit {
    val api: PlacesApi by
    lazy {
        Retrofit.Builder()
            .addConverterFactory(JsonSupport.converterFactory)
            .addCallAdapterFactory(ResultCallAdapterFactoryImpl())
            .client(ClientFactory.plainClient)
            .baseUrl(AppConfig.routePath)
            .build()
            .create(PlacesApi::class.java)
    }
}
