package estimation

import app.transit.Bus
import app.transit.CrowdingLevel

/**
 * One <e> element of the route estimation feed, keyed by its id.
 */
data class Estimation(
    val routeKey: Int,
    val seconds: Int,
    val message: String,
    val status: CrowdingLevel,
    val buses: List<Bus>,
    val stopLatitude: Double,
    val stopLongitude: Double,
    val updateAt: String
)
