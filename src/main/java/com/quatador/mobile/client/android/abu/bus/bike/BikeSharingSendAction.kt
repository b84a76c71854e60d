/*
 * Tags a log event with the bike-sharing source and adds the set-display-done extras.
 */
package com.quatador.mobile.client.android.abu.bus.bike

import analytics.LogEventBuilder
import analytics.LogSource

object BikeSharingSendAction : (LogEventBuilder) -> Unit {
    override fun invoke(builder: LogEventBuilder) {
        builder.source(LogSource.BikeSharing)
        builder.extras(SetDisplayDoneExtras)
    }
}
