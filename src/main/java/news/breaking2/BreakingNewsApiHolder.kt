/*
 * Lazily builds one shared BreakingNewsApi on the first getService call. It uses the default
 * OkHttp client, Gson conversion, the Result call adapter and AppConfig.taichungKey as the base
 * URL.
 */
package news.breaking2

import app.api.AppConfig
import app.network.ClientFactory
import app.network.result.ResultCallAdapterFactory
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object BreakingNewsApiHolder {
    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls get the same instance.
     */
    private val apiService: BreakingNewsApi by lazy {
        val normalizer = GsonConverterFactory.create()

        ClientFactory.defaultClient.let {
            Retrofit.Builder()
                .addConverterFactory(normalizer)
                .addCallAdapterFactory(ResultCallAdapterFactory.ResultCallAdapterFactoryImpl())
                .client(it)
                .baseUrl(AppConfig.taichungKey)
                .build()
                .create(BreakingNewsApi::class.java)
        }
    }

    fun getService(): BreakingNewsApi = apiService
}
