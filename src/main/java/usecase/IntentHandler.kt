package usecase

import app.railway.ConfigRepository
import java.util.Calendar
import railway.TripDirection

/**
 * Builds the time range of a train schedule search around the chosen time. The remote config
 * offsets (minutes, per direction) widen it; without them a departure search runs to the end of
 * that day and an arrival search from its start.
 */
class IntentHandler(
    private val configRepository: ConfigRepository = ConfigRepository()
) {
    data class TimeRange(val startMillis: Long, val endMillis: Long)

    fun createTimeRange(time: Long, searchOption: TripDirection): TimeRange {
        val settings = configRepository.settings
        if (settings != null) {
            val offset = when (searchOption) {
                TripDirection.Departure -> settings.departure
                TripDirection.Arrival -> settings.arrival
            }
            return TimeRange(time + minutesToMillis(offset.start), time + minutesToMillis(offset.end))
        }
        val day = Calendar.getInstance().apply {
            timeInMillis = time
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val startOfDay = day.timeInMillis
        day.add(Calendar.DAY_OF_MONTH, 1)
        val endOfDay = day.timeInMillis - 1
        return when (searchOption) {
            TripDirection.Departure -> TimeRange(time, endOfDay)
            TripDirection.Arrival -> TimeRange(startOfDay, time)
        }
    }

    private fun minutesToMillis(minutes: String): Long = (minutes.toLongOrNull() ?: 0L) * 60_000L
}
