/*
 * Converts a platform Location into a LocationResult and reverse-geocodes coordinates into a
 * single address line.
 */
package app.location

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import app.theme.ThemeAccessor
import kotlinx.coroutines.withContext
import java.util.regex.Pattern

fun Location?.toLocationResult(): LocationResult {
    return this?.run { LocationResult.ValidLocation(this) } ?: LocationResult.NoLocation(null)
}

/**
 * Geocoding runs on the IO dispatcher, and any geocoder failure yields null.
 */
suspend fun getGeocodedAddress(context: Context, longitude: Double, latitude: Double) : String? = withContext(ThemeAccessor.getIoDispatcher()) {
    val geocoder = Geocoder(context)
    val addresses: List<Address> = try {
        geocoder.getFromLocation(latitude, longitude, 1) ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }
    addresses
            .firstOrNull()
            ?.getAddressLine(0)
            ?.let {
                // When the whole line is digits, then 台灣 or 臺灣, then more text, only that text is
                // kept, so "100臺灣台北市" becomes "台北市". Any other line is returned unchanged.
                Pattern.compile("\\d+[台|臺]灣(.+?)").matcher(it).run {
                    if(matches())group(1) else it
                }
            }
}
