package placedata

import app.place2.NearbyPlace

/** The places found around a point of the map picker. */
data class NearbyPlaceList(val places: List<NearbyPlace>)
