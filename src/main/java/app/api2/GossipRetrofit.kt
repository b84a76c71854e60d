/*
 * Lazily builds the single GossipApi client on the metroPath host. It uses Gson decoding, the
 * default HTTP client, and a Result call adapter given neither an error converter nor an error
 * listener.
 */
package app.api2

import app.api.AppConfig
import app.network.ClientFactory
import app.network.result.ResultCallAdapterFactory.ResultCallAdapterFactoryImpl
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object GossipRetrofit {
    val api: GossipApi by
    lazy {
        Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(ResultCallAdapterFactoryImpl())
            .client(ClientFactory.defaultClient)
            .baseUrl(AppConfig.metroPath)
            .build()
            .create(GossipApi::class.java)
    }
}
