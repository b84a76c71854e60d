/*
 * Holds a chosen place, turns it into a directions query string, and round-trips it through
 * SharedPreferences under per-endpoint key prefixes. Coordinates pass through the latitude and
 * longitude getters, so saveTo stores the 10000.0 marker for a missing location, and fromPrefs
 * hands that marker to create, which turns it back into a null location. resolveText prefers the
 * place id, then the stored coordinates, then the device location, and finally "0,0".
 */
package app.directions2

import android.content.SharedPreferences
import android.location.Location
import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.model.GossipPlace
import java.util.Locale

data class PlaceData(
    val placeId: String = "",
    val placeName: String = "",
    val placeAddress: String = "",
    val placeLocation: LatLng? = null,
) {
    // 10000.0 marks a missing or out-of-range coordinate
    val latitude: Double
        get() = if (placeLocation != null && placeLocation.latitude <= 90.0 && placeLocation.latitude >= -90.0) {
            placeLocation.latitude
        } else {
            10000.0
        }

    val longitude: Double
        get() = if (placeLocation != null && placeLocation.longitude <= 180.0 && placeLocation.longitude >= -180.0) {
            placeLocation.longitude
        } else {
            10000.0
        }

    /**
     * For picker ids the text after the colon is returned, so "prefix_place_picker:abc" gives
     * "abc", while "prefix_place_picker:" splits to a single part and gives "0,0".
     */
    fun resolveText(location: Location?, curPlaceText: String): String {
        val longitude = longitude
        val latitude = latitude

        // Yahoo POI ids skip this branch and fall through to the coordinate checks.
        if (placeId.isNotEmpty() && !GossipPlace.isYahooPOI(placeId)) {
            if (placeId == "UNKNOWN_PLACE") return curPlaceText
            if (!placeId.startsWith("prefix_place_picker:")) return "place_id:$placeId"

            val parts = Regex(":").split(placeId, 0).toTypedArray()
            return if (parts.size == 2) parts[1] else "0,0"
        }

        // Both coordinates must be in range; for example, (25.0, 121.5) yields
        // "25.000000,121.500000".
        if (longitude != 10000.0 && latitude != 10000.0) {
            // %f prints six decimals with a '.' decimal separator.
            return String.format(Locale.US, "%f,%f", latitude, longitude)
        }

        if (location != null) {
            return String.format(Locale.US, "%f,%f", location.latitude, location.longitude)
        }

        return "0,0"
    }

    fun saveTo(pref: SharedPreferences, prefix: String) {
        pref.edit()
            .putString("${prefix}_place_text", placeName)
            .putString("${prefix}_place_placeid", placeId)
            .putFloat("${prefix}_place_lon", longitude.toFloat())
            .putFloat("${prefix}_place_lat", latitude.toFloat())
            .putString("${prefix}_place_address", placeAddress)
            .apply()
    }

    companion object {
        fun fromPrefs(pref: SharedPreferences, prefix: String): PlaceData {
            val placeText = pref.getString("${prefix}_place_text", "") ?: ""
            val placeId = pref.getString("${prefix}_place_placeid", "") ?: ""
            val address = pref.getString("${prefix}_place_address", "") ?: ""
            // Missing keys default to 10000f, which widens exactly to 10000.0, so create yields a
            // null location.
            val latitude = pref.getFloat("${prefix}_place_lat", 10000f).toDouble()
            val longitude = pref.getFloat("${prefix}_place_lon", 10000f).toDouble()
            return create(placeText, placeId, address, latitude, longitude)
        }

        fun create(
            placeName: String,
            placeId: String,
            placeAddress: String,
            lat: Double,
            lng: Double,
        ): PlaceData {
            val location = if (lng == 10000.0 || lat == 10000.0) null else LatLng(lat, lng)
            return PlaceData(
                placeId = placeId,
                placeName = placeName,
                placeAddress = placeAddress,
                placeLocation = location,
            )
        }
    }
}
