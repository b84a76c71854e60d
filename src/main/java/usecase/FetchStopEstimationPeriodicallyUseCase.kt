package usecase

import android.os.SystemClock
import app.transit.EstimationStatus
import app.transit.RouteEstimation
import app.transit.Stop
import arrival.EstimationFactory
import estimation.BusEstimation
import estimation.EstimationChangePayload
import estimation2.EstimationRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Polls the estimations of groups of stops. Each route is fetched once per round, and every round
 * emits one estimation per stop, in the shape of the given groups, with how long its estimate has
 * stood unchanged as its update time.
 */
class FetchStopEstimationPeriodicallyUseCase(
    private val repository: EstimationRepository = EstimationRepository()
) {
    fun fetchEstimations(
        stops: List<List<Stop>>,
        intervalMillis: Long,
        initialDelayMillis: Long?
    ): Flow<List<List<BusEstimation>>> = flow {
        if (initialDelayMillis != null) {
            delay(initialDelayMillis)
        }
        var reason = BusEstimation.UpdateReason.NewEstimation
        // each stop's last estimate and when it was first seen
        val seen = HashMap<Stop, Pair<EstimationChangePayload, Long>>()
        while (true) {
            val routes = stops.flatten().map { it.routeKey }.toSet()
                .associateWith { repository.fetchRouteEstimation(it) }
            val now = SystemClock.elapsedRealtime()
            emit(stops.map { group ->
                group.map { stop ->
                    val payload = payloadFor(stop, routes[stop.routeKey])
                    val since = seen[stop]?.takeIf { it.first == payload }?.second ?: now
                    seen[stop] = payload to since
                    BusEstimation(payload, now - since, reason)
                }
            })
            reason = BusEstimation.UpdateReason.Tick
            delay(intervalMillis)
        }
    }

    private fun payloadFor(stop: Stop, route: RouteEstimation?): EstimationChangePayload {
        val payload = EstimationChangePayload(stop, EstimationStatus.Loading, null)
        // A failed route fetch leaves the stop Loading.
        route ?: return payload
        val estimation = route.estimations[stop.stopId]
            ?: return payload.copy(status = EstimationStatus.NotExisted)
        return payload.withEstimation(EstimationFactory.status(estimation), estimation)
    }
}
