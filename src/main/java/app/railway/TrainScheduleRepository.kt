/*
 * Reads train data from the train API in two ways: a repeating poll of delays for a set of
 * stations, and a one-shot schedule search run on the IO dispatcher. The delay poll returns a cold
 * flow that queries again after each result until its collector cancels. It emits errors as
 * failure results rather than ending.
 */
package app.railway

import app.api2.TrainApi
import app.api2.TrainRetrofit
import app.theme.ThemeAccessor
import com.quatador.mobile.client.android.abu.bus.model.train.TrainDelayInfo
import com.quatador.mobile.client.android.abu.bus.model.train.TrainSchedule
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

class TrainScheduleRepository(private val service: TrainApi =
                                      TrainRetrofit.api) {

    suspend fun fetchDelayedTrain(stationId: List<String>): Flow<Result<List<TrainDelayInfo>>> = withContext(ThemeAccessor.getIoDispatcher()) {
        // Station ids are sent as one comma-separated string, so ["A", "B"] becomes "A,B".
        val idString = stationId.joinToString(",")
        flow<Result<List<TrainDelayInfo>>> {
            // Polls the live board every two minutes
            while (true) {
                // A thrown error is emitted as a failure, so one bad request does not stop later
                // polls.
                val data = try {
                    service.getLiveboard(idString)
                } catch (e: Exception) {
                    Result.failure(e)
                }
                emit(data)
                // The wait follows every emit, so the first result arrives at once and later ones
                // come two minutes apart.
                delay(2.minutes)
            }
        }
    }

    suspend fun searchTrain(from: String,
                            to: String,
                            day: String,
                            time: String,
                            token: Int,
                            timeOffset: Int,
                            searchFromSuggestion: String): Result<TrainSchedule> =
            withContext(ThemeAccessor.getIoDispatcher()) {
                service.getTrainSchedule(from, to, day, time, token, timeOffset, searchFromSuggestion)
            }
}
