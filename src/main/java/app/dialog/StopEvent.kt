/*
 * Sealed set of stop events: idle, pending, an added result, deletion from a group, and done.
 */
package app.dialog

import app.transit.Stop

sealed class StopEvent {
    object StopIdle: StopEvent()
    object StopPending: StopEvent()

    data class StopAdded(val added: Boolean): StopEvent()
    data class StopDelete(val groupId:Int, val stop: Stop): StopEvent()

    object StopDone: StopEvent()
}
