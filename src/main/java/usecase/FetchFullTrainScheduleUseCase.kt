/*
 * Gathers a whole train search from TrainScheduleRepository by calling searchTrain page by page.
 * The number of trains collected so far is used as the offset for the next page. The search
 * direction is passed as the datetime target text alongside the start and end times.
 */
package usecase

import app.railway.TrainScheduleRepository
import app.railway.model.Train
import query.SearchCondition
import railway.TripDirection

/**
 * Fetches every page of a schedule search. A failed page throws.
 */
class FetchFullTrainScheduleUseCase(
    private val repository: TrainScheduleRepository = TrainScheduleRepository()
) {
    suspend fun fetch(searchCondition: SearchCondition): List<Train> {
        val datetimeTarget = when (searchCondition.searchOption) {
            TripDirection.Departure -> "departure"
            TripDirection.Arrival -> "arrival"
        }
        val trains = mutableListOf<Train>()
        do {
            val page = repository.searchTrain(
                searchCondition.fromStationId,
                searchCondition.toStationId,
                searchCondition.startTime,
                searchCondition.endTime,
                PAGE_SIZE,
                trains.size,
                datetimeTarget
            ).getOrThrow()
            trains.addAll(page.trains)
        } while (page.trains.isNotEmpty() && trains.size < page.total)
        return trains
    }

    private companion object {
        const val PAGE_SIZE = 100
    }
}
