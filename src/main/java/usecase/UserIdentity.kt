package usecase

import app.railway.model.Train
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultViewModel.TrainsTab.TrainData
import com.quatador.mobile.client.android.abu.bus.railway.getTrainStatus
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import railway.TripDirection

/**
 * Gives each train its state against the current time: departed (departure plus delay is past),
 * the next to depart, or later.
 */
class UserIdentity {
    fun update(
        trains: List<Train>,
        searchOption: TripDirection,
        time: Long,
        currentTimeMillis: Long
    ): ImmutableList<TrainData> {
        // departureTime reads "yyyy-MM-ddTHH:mm".
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US)
        val departures = trains.map { format.parse(it.departureTime)!!.time + it.delay * 60_000L }
        val currentTrainIndex = departures.indexOfFirst { it >= currentTimeMillis }
        return trains.mapIndexed { index, train ->
            TrainData(train, getTrainStatus(currentTrainIndex, index, departures[index], currentTimeMillis))
        }.toImmutableList()
    }
}
