/*
 * Polls the bus server on a fixed interval and emits an updated copy of every tracker each round.
 * The bus endpoint gives each plate's route and stop, and a second route request gives that stop's
 * estimate. The flow repeats until the collecting coroutine is cancelled and runs its requests on
 * the IO dispatcher. Each outcome becomes a TrackerStatus, and IOExceptions become TIMEOUT instead
 * of being thrown.
 */
package estimation

import app.api.ApiUrls
import app.api.AppConfig
import app.context.ContextHolder
import app.network.ClientFactory
import app.parser.ResponseParser
import app.res.ResourceIds
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import status.TrackerStatus
import tracker.Tracker

/**
 * Polls the bus server for the tracked buses: where the bus of each plate is (`api/bus/{plate}`)
 * and the estimate of the stop that it runs to (`api/route/{key}`).
 */
class FetchEstimationUseCase {

    fun fetch(trackers: List<Tracker>, intervalMillis: Long): Flow<List<Tracker>> = flow {
        while (currentCoroutineContext().isActive) {
            // The trackers are fetched one after another before the single emit. A round therefore
            // takes the sum of all requests, plus intervalMillis.
            emit(trackers.map(::fetch))
            delay(intervalMillis)
        }
    }.flowOn(Dispatchers.IO)

    private fun fetch(tracker: Tracker): Tracker {
        // This copy has all text cleared and is used for every outcome without a bus.
        val idle = tracker.copy(routeName = "", stopName = "", stopSubtitle = "")
        return try {
            ClientFactory.fetch(url = ApiUrls.getBusUrl(tracker.licensePlate)).use { response ->
                val bus = if (response.isSuccessful) ResponseParser.LenientParser().parse(response.body!!) else null
                when {
                    bus != null -> tracker.copy(
                        status = TrackerStatus.START,
                        routeName = bus.routeName.orEmpty(),
                        stopName = bus.stopName.orEmpty(),
                        stopSubtitle = estimate(bus.routeKey, bus.stopId)
                    )
                    // A successful reply that parses to no bus, or a 404, means STOP. Any other
                    // error code means OFFLINE.
                    response.isSuccessful || response.code == 404 -> idle.copy(status = TrackerStatus.STOP)
                    else -> idle.copy(status = TrackerStatus.OFFLINE)
                }
            }
        } catch (e: IOException) {
            // An IOException from either request, including the estimate call, makes the whole
            // tracker TIMEOUT.
            idle.copy(status = TrackerStatus.TIMEOUT)
        }
    }

    /** The estimate of the stop: minutes to the bus, or the server's message. */
    private fun estimate(routeKey: Int?, stopId: Int?): String {
        if (routeKey == null || stopId == null) return ""
        val estimation = ClientFactory.fetch(url = AppConfig.apiPath + "api/route/$routeKey").use { response ->
            if (response.isSuccessful) ResponseParser.SparseArrayParser().parse(response.body!!)[stopId] else null
        } ?: return ""
        // Whole minutes by integer division, so 125 seconds shows 2. A negative value shows the
        // server's message instead.
        return if (estimation.seconds >= 0) {
            ContextHolder.context.getString(ResourceIds.minutesLeft, estimation.seconds / 60)
        } else {
            estimation.message
        }
    }
}
