/*
 * Column text provider that returns the stop's station name as is and ignores the context.
 */
package app.trainschedule

import android.content.Context
import railway.ScheduleStop

internal object StationNameColumn : (Context, ScheduleStop) -> String {
    override fun invoke(context: Context, schedule: ScheduleStop): String = schedule.stationName
}
