package com.quatador.mobile.client.android.abu.bus.model

import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import kotlinx.parcelize.Parcelize

/**
 * The place picked in the place search, handed back to the caller.
 */
@Parcelize
data class GossipPlace(
    val id: String,
    val name: String,
    val address: String,
    val latLng: LatLng
) : Parcelable {
    companion object {
        private const val YAHOO_POI_PREFIX = "yahoo_poi:"

        /**
         * True for the ids of places from the gossip service, which are resolved by their
         * coordinates rather than by a Google place id.
         */
        fun isYahooPOI(placeId: String): Boolean = placeId.startsWith(YAHOO_POI_PREFIX)
    }
}
