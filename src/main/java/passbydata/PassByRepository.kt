package passbydata

import app.api2.PlacesApi
import app.api2.PlacesRetrofit
import app.settings.SecurityUtils
import app.transit.Stop

/** The stops of the routes that pass a place, from the pass-by API (the named place's stops come first). */
class PassByRepository(private val api: PlacesApi = PlacesRetrofit.api) {
    suspend fun fetchPassByStops(latitude: Double, longitude: Double, name: String, locale: String): List<Stop> {
        val key = SecurityUtils.HELPERS.combineHash(longitude, latitude)
        return api.getPassby(key, longitude, latitude, name, locale).getOrThrow().flatMap { it.stops }
    }
}
