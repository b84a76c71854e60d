/*
 * Retrofit call to the Google Maps directions endpoint, passing route options as query parameters
 * and the app's certificate and package as headers.
 */
package app.api

import com.google.maps.model.TransitRoutingPreference
import com.google.maps.model.TravelMode
import com.quatador.mobile.client.android.abu.bus.model.DirectionResponse
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface DirectionsApi {
    /**
     * The encoded parameters are sent exactly as given, so origin, destination and transit_mode
     * must already be percent-encoded; a null departure time or routing preference is left out of
     * the query.
     */
    @GET("/maps/api/directions/json")
    suspend fun getDirections(
        @Query("origin", encoded = true) from: String,
        @Query("destination", encoded = true) to: String,
        @Query("mode") drivingMode: TravelMode,
        @Query("transit_mode", encoded = true) transitMode: String,
        @Query("region") country: String,
        @Query("language") language: String,
        @Query("alternatives") alternative: Boolean,
        @Query("key") key: String,
        @Query("departure_time") departureTime: String?,
        @Query("transit_routing_preference") routingPreference: TransitRoutingPreference?,
        @Header("X-Android-Cert") certHeader: String,
        @Header("X-Android-Package") appHeader: String
    ): Result<DirectionResponse>
}
