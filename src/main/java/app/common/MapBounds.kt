/*
 * Builds on first access, and then reuses, a bounding box spanning latitudes 21.0 to 26.5 and
 * longitudes 118.0 to 122.0.
 */
package app.common

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

object MapBounds {
    val bounds: LatLngBounds by lazy(
        initializer = {
            LatLngBounds.Builder()
                .include(LatLng(26.5, 118.0))
                .include(LatLng(21.0, 122.0))
                .build()
        })
}
