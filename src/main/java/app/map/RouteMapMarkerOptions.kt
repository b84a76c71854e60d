/*
 * Bundles a list of map marker options with a nullable marker index.
 */
package app.map

import com.google.android.gms.maps.model.MarkerOptions

data class RouteMapMarkerOptions(val markerOptions: List<MarkerOptions>, val locateMarkerIndex: Int?)
