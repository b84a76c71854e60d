package app.settings

import analytics.AnalyticsHelper
import app.context.ContextHolder

/**
 * Device identifiers for the feedback e-mail. The EID is the device's Android ID, which is empty
 * when it cannot be read.
 */
object DeviceIds {

    fun hasEid(): Boolean = eid().isNotEmpty()

    fun eid(): String = AnalyticsHelper.getDeviceId(ContextHolder.context)
}
