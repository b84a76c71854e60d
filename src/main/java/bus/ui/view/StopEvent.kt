/*
 * A sealed set of events raised for a transit stop, so a when over StopEvent must handle every
 * case; each event carries its stop.
 */
package bus.ui.view

import app.transit.Stop

sealed class StopEvent {
    abstract val stop: Stop

    data class StopAdd(
        override val stop: Stop,
    ) : StopEvent()

    /**
     * Deletion is the only event that also carries a group id.
     */
    data class StopDelete(
        val groupId: Int,
        override val stop: Stop,
    ) : StopEvent()

    data class NotificationPermissionRequest(
        override val stop: Stop,
    ) : StopEvent()

    data class AlarmPermissionRequest(
        override val stop: Stop,
    ) : StopEvent()

    data class GetOnAlarm(
        override val stop: Stop,
    ) : StopEvent()

    data class GetOffAlarm(
        override val stop: Stop,
    ) : StopEvent()
}
