/*
 * Declares the train schedule, liveboard, bike, route and bus calls served by TrainRetrofit.
 * TrainRetrofit decodes bodies with JsonSupport's converter first and Gson second.
 */
package app.api2

import android.util.SparseArray
import estimation.Estimation
import app.transit.BikeStation
import app.transit.Bus
import com.quatador.mobile.client.android.abu.bus.model.train.TrainDelayInfo
import com.quatador.mobile.client.android.abu.bus.model.train.TrainSchedule
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface TrainApi {

    /**
     * For example, from "1000" to "1001" with top 10 and skip 20 requests
     * api/tra/from/1000/to/1001 with the query values in parameter order, ending in
     * top=10&skip=20&datetimeTarget.
     */
    @GET("api/tra/from/{fromStationId}/to/{toStationId}")
    suspend fun getTrainSchedule(
        @Path("fromStationId") departureStationCode: String,
        @Path("toStationId") arrivalStationCode: String,
        @Query("startDatetime") startDatetime: String,
        @Query("endDatetime") endDatetime: String,
        @Query("top") top: Int,
        @Query("skip") skip: Int,
        @Query("datetimeTarget") datetimeOption: String,
    ): Result<TrainSchedule>

    @GET("api/tra/liveboard")
    suspend fun getLiveboard(@Query("trainNos") trainNos: String): Result<List<TrainDelayInfo>>

    @GET("busserver/{bikeXML}")
    suspend fun getBikes(@Path("bikeXML") xml: String): Result<List<BikeStation>>

    @GET("api/route/{routeKey}")
    suspend fun getRoute(@Path("routeKey") key: Int): Result<SparseArray<Estimation>>

    /**
     * Not a suspend call: it returns a Call that the caller must execute or enqueue, and its
     * leading slash resolves from the host root.
     */
    @GET("/api/bus/{busId}") fun getStation(@Path("busId") key: String): Call<Result<Bus>>
}
