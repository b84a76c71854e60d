package railway

import androidx.annotation.StringRes
import app.R

/**
 * Whether the chosen time is the departure or the arrival time of a train search.
 */
enum class TripDirection(@StringRes val labelRes: Int) {
    Departure(R.string.train_trip_departure),
    Arrival(R.string.train_trip_arrival)
}
