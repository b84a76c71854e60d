package com.quatador.mobile.client.android.abu.bus.model

import com.google.gson.annotations.SerializedName

/**
 * Reply of the gossip place suggestion service (output=sd1). Each suggestion carries its text in
 * "k" and its place data in "fd"; p2=p,st asks for points of interest ("p") and streets ("st").
 */
data class GossipAPIData(
    @SerializedName("r") val results: List<Suggestion>?
) {
    data class Suggestion(
        @SerializedName("k") val name: String?,
        @SerializedName("fd") val detail: Detail?
    ) {
        data class Detail(
            val type: String?,
            val address: String?,
            val lat: Double?,
            val lon: Double?
        )
    }

    data class POIResult(
        val result: List<POIData>
    )

    /**
     * Suggestions without a name are dropped; a street suggestion becomes an address, anything
     * else a point of interest.
     */
    fun toPOIResult(): POIResult = POIResult(
        results.orEmpty().mapNotNull { suggestion ->
            val name = suggestion.name ?: return@mapNotNull null
            val detail = suggestion.detail
            POIData(
                name = name,
                address = detail?.address ?: "",
                type = if (detail?.type == "st") POIData.Type.TYPE_ADDRESS else POIData.Type.TYPE_POI,
                lat = detail?.lat ?: 0.0,
                lon = detail?.lon ?: 0.0
            )
        }
    )
}
