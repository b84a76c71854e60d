/*
 * Retrofit declarations for bus tracker files: route polylines, route data, train info and trip
 * regions, each returned wrapped in a Result.
 */
package app.api

import app.transit.Route
import app.transit.TripRegion
import railway.TrainInfo
import app.parser2.PolylineParser
import retrofit2.http.GET
import retrofit2.http.Path

interface BusTrackerApi {
    /**
     * This path begins with a slash, so it resolves from the host root; the train and trip paths
     * below have none and resolve relative to the base URL's path.
     */
    @GET("/bustracker/line/{routeKey}.line")
    suspend fun getBusLine(@Path("routeKey") routeKey: Int): Result<List<PolylineParser.PathPolyline>>

    /**
     * Both values fill one file name, for example routeKey 12 and locale "en" request
     * /bustracker/routes/12_en.dat.
     */
    @GET("/bustracker/routes/{routeKey}_{locale}.dat")
    suspend fun getRouteFile(@Path("routeKey") routeKey: Int, @Path("locale") locale: String): Result<Route>

    @GET("bustracker/trains/info/{trainId}_{lang}.xml")
    suspend fun getTrainInfo(
        @Path("trainId") trainId: String,
        @Path("lang") lang: String
    ): Result<TrainInfo>

    @GET("bustracker/data/taiwantrip_{lang}.xml")
    suspend fun getTaiwanTripData(
        @Path("lang") lang: String
    ): Result<List<TripRegion>>
}
