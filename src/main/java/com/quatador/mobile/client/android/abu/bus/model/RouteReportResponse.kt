package com.quatador.mobile.client.android.abu.bus.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The answers given to one question for a route, counted per rating value.
 */
data class RouteReportResponse(
    val ratingHistograms: RatingHistograms?
) {
    /**
     * count is the number of all answers; isDisplay tells whether the histogram may be shown.
     */
    @Parcelize
    data class RatingHistograms(
        val histogram: List<Histogram>?,
        val count: Int?,
        val isDisplay: Boolean?
    ) : Parcelable {
        @Parcelize
        data class Histogram(
            val ratingValue: Int?,
            val count: Int?
        ) : Parcelable
    }
}

/**
 * The rating value with the most answers; on a tie the first one.
 */
fun List<RouteReportResponse.RatingHistograms.Histogram>.getMostVotedOption(): Int? =
    maxByOrNull { it.count ?: 0 }?.ratingValue
