package app.bus

import app.api2.TrainApi
import app.api2.TrainRetrofit
import app.transit.BikeStation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive

/**
 * Bike Station Repository
 *
 * Fetches bike station data through the bus service.
 */
class BikeStationRepository(
    private val busService: TrainApi = TrainRetrofit.api
) {

    /**
     * Fetch bike stations from the API
     * Handles errors gracefully — returns empty list on failure
     *
     * @param bikeXML URL to the bike XML station data endpoint
     * @return List of BikeStation objects, or empty list on failure
     */
    suspend fun fetchBikeStations(bikeXML: String): List<BikeStation> {
        // A failure and a genuinely empty response both become an empty list, so callers cannot
        // tell them apart.
        return busService.getBikes(bikeXML)
            .getOrNull() ?: emptyList()
    }

    /**
     * Periodically poll for bike station data
     *
     * @param bikeXML URL to the bike XML station data endpoint
     * @param intervalSeconds How often to fetch (in seconds)
     * @return Flow of List<BikeStation>
     */
    fun fetchBikeStationsPeriodically(
        bikeXML: String,
        intervalSeconds: Long
    ): Flow<List<BikeStation>> = flow {
        // Emits immediately, then waits. The effective period is fetch time plus the delay, and
        // cancellation stops the loop.
        while (currentCoroutineContext().isActive) {
            val stations = fetchBikeStations(bikeXML)
            emit(stations)
            // Seconds to milliseconds, so 30 becomes 30000.
            delay(intervalSeconds * 1000)
        }
    }
}
