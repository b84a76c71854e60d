/*
 * Column text provider that returns a stop's departure time, formatted by TrainHelper with the
 * same localized time format string resource that the arrival column uses.
 */
package app.trainschedule

import android.content.Context
import app.res.ResourceIds
import com.quatador.mobile.client.android.abu.bus.railway.TrainHelper
import railway.ScheduleStop

internal object DepartureTimeColumn : (Context, ScheduleStop) -> String {
    override fun invoke(ctx: Context, schedule: ScheduleStop): String {
        return TrainHelper.formatTime(schedule.departureTime, ctx.getString(ResourceIds.timeFormat))
    }
}
