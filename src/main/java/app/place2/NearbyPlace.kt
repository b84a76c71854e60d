/*
 * Pairs a Google Places Place with the URL of its icon.
 */
package app.place2

import com.google.android.libraries.places.api.model.Place

data class NearbyPlace(val place: Place, val iconUrl: String)
