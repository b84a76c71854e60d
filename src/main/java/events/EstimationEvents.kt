package events

import app.analytics.EventBuilder
import estimation.Estimation
import tracking.EventParams

/**
 * App-info events about a route's estimations.
 */
object EstimationEvents {
    /** One estimation of the route, with its message and the feed time it was updated at. */
    fun create(builder: EventBuilder, routeKey: Int, item: Estimation): EventParams =
        builder.put("route_key", routeKey)
            .put("seconds", item.seconds)
            .put("message", item.message)
            .put("update_at", item.updateAt)
            .build()
}
