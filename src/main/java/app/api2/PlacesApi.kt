/*
 * Declares the route server's passby, nearby and directions lookups. Each places its arguments in
 * URL path segments and returns a Result of decoded places or routes.
 */
package app.api2

import app.network.parser.RequestName
import app.transit.BusRoute
import app.transit.Place2
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path

interface PlacesApi {

    /**
     * Setting Accept-Encoding by hand turns off OkHttp's transparent gzip decompression for these
     * calls.
     */
    @RequestName("passby")
    @Headers("Accept-Encoding: gzip")
    @GET("api/v4/passby/{key}/{locale}/{name}/{lon}/{lat}")
    suspend fun getPassby(
        @Path("key") key: Long,
        @Path("lon") lon: Double,
        @Path("lat") lat: Double,
        @Path("name") name: String,
        @Path("locale") locale: String,
    ): Result<List<Place2>>

    @RequestName("nearby")
    @Headers("Accept-Encoding: gzip")
    @GET("api/v4/nearby/{key}/{locale}/{lon}/{lat}")
    suspend fun getNearby(
        @Path("key") key: Long,
        @Path("lon") lon: Double,
        @Path("lat") lat: Double,
        @Path("locale") locale: String,
    ): Result<List<Place2>>

    @Headers("Accept-Encoding: gzip")
    @GET("api/v4/directions/{key}/{locale}/{lon0}/{lat0}/{lon1}/{lat1}")
    suspend fun getDirections(
        @Path("key") key: Long,
        @Path("lon0") lon0: Double,
        @Path("lat0") lat0: Double,
        @Path("lon1") lon1: Double,
        @Path("lat1") lat1: Double,
        @Path("locale") locale: String?,
    ): Result<List<BusRoute>>
}
