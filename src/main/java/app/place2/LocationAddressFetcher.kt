/*
 * Looks up places near a coordinate by downloading a gzipped XML feed into a LocationParser, and
 * repeats the request until a place list is obtained. Each pass calls logRequest first, then calls
 * logResponse with null on success or with the exception message on failure.
 */
package app.place2

import api.log.ApiLogger
import app.api.ApiUrls
import app.extensions.fetchXmlGZip
import app.parser2.LocationParser
import app.settings.SecurityUtils
import app.transit.Place2
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.delay

class LocationAddressFetcher {
    suspend fun fetchAddress(location: LatLng, logger: ApiLogger): List<Place2> {
        var result: List<Place2>? = null
        // retries until the places could be parsed, logging each attempt
        while (result == null) {
            val message = try {
                logger.logRequest()
                // The nearby URL carries a hash combined from latitude and longitude, plus the raw
                // coordinates.
                val priorUrl = ApiUrls.getNearbyUrl(SecurityUtils.HELPERS.combineHash(location.latitude, location.longitude), location.latitude, location.longitude)
                val locationParser = LocationParser()
                locationParser.fetchXmlGZip(priorUrl)
                result = locationParser.locations
                null
            } catch (e: Exception) {
                try {
                    // After a failure the loop waits one second before retrying, and there is no
                    // limit on attempts.
                    delay(1000)
                } catch (ie: InterruptedException) {
                    //ignore
                }
                e.message
            }
            logger.logResponse(message)
        }

        return result
    }
}
