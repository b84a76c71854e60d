package routing

import app.api2.MapsRetrofit
import app.context.ContextHolder
import app.notifications.BusDatabase
import app.transit.Route
import com.google.maps.model.TransitRoutingPreference
import com.google.maps.model.TravelMode
import com.quatador.mobile.client.android.abu.bus.model.DirectionResponse
import java.net.URLEncoder

/**
 * What route planning reads and keeps: the Directions web service (MapsRetrofit), the transit options
 * in the "directions" preferences (bus, metro, train, routes type, the keys of the older screen), and
 * the routes of a line name in the bus database.
 */
class DirectionRepository {
    private val prefs = ContextHolder.context.getSharedPreferences("directions", 0)

    fun getFirstPrefFlag(defaultValue: Boolean): Boolean = prefs.getBoolean("transit_bus", defaultValue)

    fun getSecondPrefFlag(defaultValue: Boolean): Boolean = prefs.getBoolean("transit_metro", defaultValue)

    fun getThirdPrefFlag(defaultValue: Boolean): Boolean = prefs.getBoolean("transit_train", defaultValue)

    fun getPrefInt(defaultValue: Int): Int = prefs.getInt("routes_type", defaultValue)

    fun savePrefs(firstFlag: Boolean, secondFlag: Boolean, thirdFlag: Boolean, prefInt: Int) {
        prefs.edit().putBoolean("transit_bus", firstFlag).putBoolean("transit_metro", secondFlag)
            .putBoolean("transit_train", thirdFlag).putInt("routes_type", prefInt).apply()
    }

    /**
     * Transit routes with alternatives, in Taiwan, leaving at [origDate] (milliseconds; sent in seconds).
     * The places and transit modes ("bus|subway") go encoded, as DirectionsApi takes them.
     */
    suspend fun fetchDirections(
        origin: String,
        destination: String,
        key: String,
        mode: TravelMode,
        transitMode: String,
        language: String,
        origDate: Long,
        transitRoutingPreference: TransitRoutingPreference?,
        androidCert: String,
        packageName: String
    ): Result<DirectionResponse> = MapsRetrofit.mapsApi.getDirections(
        encode(origin), encode(destination), mode, encode(transitMode), "tw", language, true, key,
        (origDate / 1000).toString(), transitRoutingPreference, androidCert, packageName
    )

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    fun getRoutesByName(name: String): List<Route> =
        BusDatabase.openBusDatabaseCopy(ContextHolder.context).use { BusDatabase.findRoutesByName(it, name) }
}
