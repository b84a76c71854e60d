/*
 * Finds stops near a coordinate from a local bus database copy or from the remote places API,
 * turns a Location into address text, and requests directions. Local and geocoding work runs on
 * ThemeAccessor's IO dispatcher. Remote calls return Result values, and each one derives its
 * request key from coordinates through SecurityUtils.
 */
package app.nearby2

import android.location.Location
import app.api2.PlacesRetrofit
import app.context.ContextHolder
import app.notifications.BusDatabase
import app.location.getGeocodedAddress
import kotlinx.coroutines.withContext
import api.log.ApiLogger
import app.res.ResourceIds
import app.settings.SecurityUtils
import app.theme.ThemeAccessor
import app.transit.BusRoute
import app.transit.Place2

class NearbyRepository {
    private val appContext = ContextHolder.context
    /**
     * The logger is built on first use, so only remote nearby lookups create it.
     */
    private val clientLazy = lazy { ApiLogger(appContext) }
    private val client: ApiLogger
        get() = clientLazy.value

    data class AddressPayload(
        val provider: String,
        val address: String,
        val location: Location
    )

    suspend fun getNearbyFromLocal(longitude: Double, latitude: Double): List<Place2> =
        withContext(ThemeAccessor.getIoDispatcher()) {
            /**
             * use closes the copy when the block ends; map is eager, so every route query finishes
             * before that.
             */
            val db = BusDatabase.openBusDatabaseCopy(appContext)
            db.use { database ->
                val adjustedRange = BusDatabase.lonDegreesPer500m(longitude, latitude)
                val places = BusDatabase.findStopsAroundPoint(database, longitude, latitude, adjustedRange)

                places.map { place ->
                    place.copy(
                        routes = BusDatabase.findRoutesNearLocation(database, place, adjustedRange)
                    )
                }
            }
        }

    suspend fun getNearbyFromRemote(longitude: Double, latitude: Double, locale: String): Result<List<Place2>> {
        client.logRequest()
        val apiKey = SecurityUtils.HELPERS.combineHash(longitude, latitude)

        val result = PlacesRetrofit.api.getNearby(apiKey, longitude, latitude, locale)
        // Logs the failure text, or null on success; the Result is returned as is, so errors are
        // not thrown.
        client.logResponse(result.exceptionOrNull()?.toString())
        return result
    }

    suspend fun getAddress(location: Location): AddressPayload =
        withContext(ThemeAccessor.getIoDispatcher()) {
            // Every non-empty prefix ends in a space; a null or unrecognised provider gives an
            // empty string.
            val providerPrefix = when (location.provider) {
                "gps" -> "(GPS) "
                "fused" -> " "
                "network" -> "(NET) "
                else -> ""
            }

            val addressText = getGeocodedAddress(appContext, location.longitude, location.latitude)
                ?: appContext.getString(ResourceIds.addressNotFound)

            AddressPayload(providerPrefix, addressText, location)
        }

    suspend fun getDirection(oLat: Double, oLong: Double, dLat: Double, dLong: Double, mode: String): Result<List<BusRoute>> {
        // The request key is built from the summed origin and destination coordinates
        val sum = oLat + dLat
        val diff = oLong + dLong
        // The latitude sum goes first here, whereas getNearbyFromRemote passes longitude first.
        val key = SecurityUtils.HELPERS.combineHash(sum,diff)

        return PlacesRetrofit.api.getDirections(key, oLat, oLong, dLat, dLong, mode)
    }
}
