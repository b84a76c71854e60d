/*
 * Returns a flow of bike station lists from the repository, which fetches periodically. The config
 * name and refresh interval are read from the config object, and the lookup runs on the injected
 * dispatcher.
 */
package bikestations.usecases

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

import app.bus.BikeConfig
import app.bus.BikeStationRepository
import app.theme.ThemeAccessor
import app.transit.BikeStation

class ListBikeStationsUseCase(
        private val bikeStationRepository: BikeStationRepository = BikeStationRepository(),
        private val configRepository: BikeConfig = BikeConfig(),
        private val defaultDispatcher: CoroutineDispatcher = ThemeAccessor.getIoDispatcher()
) {
    suspend operator fun invoke(): Flow<List<BikeStation>> = withContext(defaultDispatcher) {
        // Both config values are read once per invoke call, so config changes only take effect on
        // the next call.
        bikeStationRepository.fetchBikeStationsPeriodically(
                configRepository.getConfigName(),
                configRepository.getRefreshIntervalSeconds().toLong()
        )
    }
}
