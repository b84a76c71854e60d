/*
 * Wraps the route call of TrainApi: a failed result gives null, and a success gives a
 * RouteEstimation tagged with routeKey.
 */
package estimation2

import app.api2.TrainApi
import app.api2.TrainRetrofit
import app.transit.RouteEstimation

class EstimationRepository(
    private val busService: TrainApi = TrainRetrofit.api
) {

    suspend fun fetchRouteEstimation(routeKey: Int): RouteEstimation? {
        val result = busService.getRoute(routeKey)
        val estimations = result.getOrNull() ?: return null
        return RouteEstimation(routeKey, estimations)
    }
}
