package app.location

import android.location.Location
import com.google.android.gms.maps.model.LatLng

/**
 * Apply a Google Maps [LatLng] to an Android [Location] in-place.
 */
fun Location.applyLatLng(latLng: LatLng) {
    setCoordinates(latLng)
}

/**
 * Only latitude and longitude change; other Location fields are kept.
 */
private fun Location.setCoordinates(latLng: LatLng) {
    latitude = latLng.latitude
    longitude = latLng.longitude
}
