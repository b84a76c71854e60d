/*
 * Builds the train client by hand: getClient creates one Retrofit on first use, and api creates
 * TrainApi once from it, both cached in nullable fields. JsonSupport's converter is consulted
 * before Gson, because Retrofit uses the first factory that accepts a type. TrainResponseAdapter
 * turns a success without a body into a failure.
 */
package app.api2

import app.api.AppConfig
import app.network.ClientFactory
import app.network.parser.JsonSupport
import app.network.result.ResultCallAdapterFactory
import app.network.result.ResultCallAdapterFactory.ResultCallAdapterFactoryImpl
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object TrainRetrofit {
    private var client: Retrofit? = null
    private var trainApi: TrainApi? = null

    private object TrainResponseAdapter : ResultCallAdapterFactory.ResultHandler {
        override fun <T> resultOf(response: Response<T>): Result<T>? {
            // A success with a body yields Result.success. A null body, as Retrofit gives for a
            // 204, fails with an HttpException that carries the response.
            return response.body()?.let { Result.success(it) }
                ?: Result.failure<T>(HttpException(response))
        }

        override fun <T> resultOrThrow(response: Response<T>): Result<T>? {
            // Returns null for every response, so no error body is parsed for this client.
            return null
        }
    }

    private val getClient: Retrofit
        get() {
            if (client == null) {
                client =
                    Retrofit.Builder()
                        .addConverterFactory(JsonSupport.converterFactory)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(
                            ResultCallAdapterFactoryImpl(resultHandler = TrainResponseAdapter)
                        )
                        .client(ClientFactory.plainClient)
                        .baseUrl(AppConfig.trainPath)
                        .build()
            }
            return client!!
        }

    val api: TrainApi
        get() {
            val retrofit = getClient
            if (trainApi == null) trainApi = retrofit.create(TrainApi::class.java)
            return trainApi!!
        }
}
