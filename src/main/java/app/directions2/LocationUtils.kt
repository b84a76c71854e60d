/*
 * Converts an Android Location into a Maps LatLng with the same latitude and longitude.
 */
package app.directions2

import android.location.Location
import com.google.android.gms.maps.model.LatLng

fun Location.toLatLng() = convertLocation(this)

private fun convertLocation(location: Location): LatLng {
    return LatLng(location.latitude, location.longitude)
}
