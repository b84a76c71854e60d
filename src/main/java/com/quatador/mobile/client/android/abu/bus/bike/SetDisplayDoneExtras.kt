/*
 * Adds the extra SET_DISPLAY with the value done to a log event.
 */
package com.quatador.mobile.client.android.abu.bus.bike

import analytics.LogKey
import analytics.ExtrasBuilder

object SetDisplayDoneExtras : (ExtrasBuilder) -> Unit {
    override fun invoke(extras: ExtrasBuilder) {
        extras.put(LogKey.SET_DISPLAY, "done")
    }
}
