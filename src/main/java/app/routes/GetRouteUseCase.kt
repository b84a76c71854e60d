/*
 * Callable use case that passes a line id and sort flag to the route repository and returns its
 * Result unchanged.
 */
package app.routes

import app.route.RouteRepository
import app.transit.Route

class GetRouteUseCase(
    private val repository: RouteRepository = RouteRepository()
) {
    suspend operator fun invoke(lineId: Int, sortReversed: Boolean): Result<Route> {
        return repository.fetchRoute(lineId, sortReversed)
    }
}
