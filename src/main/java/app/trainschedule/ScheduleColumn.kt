/*
 * Defines the schedule table columns, each pairing a width weight and a label string resource with
 * a function that renders a ScheduleStop as text; the weights 0.4, 0.3 and 0.3 sum to 1.0.
 */
package app.trainschedule

import android.content.Context
import androidx.annotation.StringRes
import app.res.ResourceIds
import railway.ScheduleStop

internal enum class ScheduleColumn(
    val weight: Float,
    @StringRes val labelRes: Int,
    val textProvider: (Context, ScheduleStop) -> String
) {
    STATION_NAME(weight = 0.4F, ResourceIds.stationNameLabel, StationNameColumn),
    ARRIVAL_TIME(weight = 0.3F, ResourceIds.arrivalTimeLabel, ArrivalTimeColumn),
    DEPARTURE_TIME(weight = 0.3F, ResourceIds.departureTimeLabel, DepartureTimeColumn)
}
