package com.quatador.mobile.client.android.abu.bus.model

/**
 * Body of a route rating post: the rating value chosen for a question about one path of a route.
 */
data class RouteReportRating(
    val questionId: Int,
    val routeKey: Int,
    val pathId: Int,
    val ratingValue: Int
)
