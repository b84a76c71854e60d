package usecase

import app.railway.TrainScheduleRepository
import app.railway.model.Train
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Polls the delays of the trains that have departed by currentTimeMillis, as train number to
 * minutes. A failed poll emits an empty list.
 */
class FetchDelayedTrainUseCase(
    private val repository: TrainScheduleRepository = TrainScheduleRepository()
) {
    suspend fun fetch(trains: List<Train>, currentTimeMillis: Long): Flow<List<Pair<String, Int>>> {
        // departureTime reads "yyyy-MM-ddTHH:mm", so comparing the text compares the times.
        val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(currentTimeMillis)
        val departed = trains.filter { it.departureTime <= now }.map { it.number }
        return repository.fetchDelayedTrain(departed).map { result ->
            result.getOrDefault(emptyList()).map { it.trainNo to it.delayTime }
        }
    }
}
