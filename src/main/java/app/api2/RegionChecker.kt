/*
 * Lazily builds a RegionBlockApi client on AppConfig.trainKey and exposes its region lookup as one
 * suspend call.
 */
package app.api2

import app.api.AppConfig
import app.api.RegionBlockApi
import app.network.ClientFactory
import app.network.result.ResultCallAdapterFactory.ResultCallAdapterFactoryImpl
import com.quatador.mobile.client.android.abu.bus.model.Region
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RegionChecker {
    private val regionApi: RegionBlockApi by lazy {
        Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(ResultCallAdapterFactoryImpl())
            .client(ClientFactory.defaultClient)
            .baseUrl(AppConfig.trainKey)
            .build()
            .create(RegionBlockApi::class.java)
    }

    /**
     * The raw Response stays inside the Result, so callers can read the status and headers as well
     * as the Region body.
     */
    suspend fun checkRegionAllowed(): Result<Response<Region>> = regionApi.getRegionBlock()
}
