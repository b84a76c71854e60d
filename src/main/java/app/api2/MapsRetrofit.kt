/*
 * Builds the directions client on first access. A Gson parser with the maps library's type
 * adapters lets DirectionsApi responses decode into that library's model types. The host comes
 * from baseUrl, and calls run over the plain HTTP client with a Result call adapter that has no
 * error handlers.
 */
package app.api2

import app.api.DirectionsApi
import app.network.ClientFactory
import app.network.result.ResultCallAdapterFactory.ResultCallAdapterFactoryImpl
import com.google.gson.GsonBuilder
import com.google.maps.internal.DateTimeAdapter
import com.google.maps.internal.DistanceAdapter
import com.google.maps.internal.DurationAdapter
import com.google.maps.internal.EncodedPolylineInstanceCreator
import com.google.maps.internal.FareAdapter
import com.google.maps.internal.LatLngAdapter
import com.google.maps.internal.SafeEnumAdapter
import com.google.maps.model.Distance
import com.google.maps.model.Duration
import com.google.maps.model.EncodedPolyline
import com.google.maps.model.Fare
import com.google.maps.model.LatLng
import com.google.maps.model.TravelMode
import com.google.maps.model.VehicleType
import org.joda.time.DateTime
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object MapsRetrofit {
    /**
     * Writable only inside this object and read once when mapsApi is built, so later changes do
     * not reach it. The bus.server setting, when set, stands in for Google's host.
     */
    var baseUrl: String = System.getProperty("bus.server") ?: "https://maps.googleapis.com/"
        private set

    val mapsApi: DirectionsApi by
    lazy {
        val parser =
            GsonBuilder()
                .registerTypeAdapter(DateTime::class.java, DateTimeAdapter())
                .registerTypeAdapter(Distance::class.java, DistanceAdapter())
                .registerTypeAdapter(Duration::class.java, DurationAdapter())
                .registerTypeAdapter(Fare::class.java, FareAdapter())
                .registerTypeAdapter(LatLng::class.java, LatLngAdapter())
                .registerTypeAdapter(EncodedPolyline::class.java, EncodedPolylineInstanceCreator(""))
                .registerTypeAdapter(TravelMode::class.java, SafeEnumAdapter(TravelMode.UNKNOWN))
                .registerTypeAdapter(VehicleType::class.java, SafeEnumAdapter(VehicleType.OTHER))
                .create()

        // Passing the configured parser is what makes the adapters above apply; the no-argument
        // factory would use a default Gson without them.
        Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(parser))
            .addCallAdapterFactory(ResultCallAdapterFactoryImpl())
            .client(ClientFactory.plainClient)
            .baseUrl(baseUrl)
            .build()
            .create(DirectionsApi::class.java)
    }
}
