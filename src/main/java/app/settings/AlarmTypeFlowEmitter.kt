/*
 * Copies the alarm type stored in SettingsHelper into the shared state flow each time emit runs.
 */
package app.settings

import kotlinx.coroutines.flow.MutableStateFlow

internal class AlarmTypeFlowEmitter(
    private val flow: MutableStateFlow<SettingsHelper.AlarmType>,
    private val helper: SettingsHelper
) {

    /**
     * Emit current value from settings
     */
    suspend fun emit() {
        // A state flow never suspends here, and equal values are dropped.
        flow.emit(helper.alarmTypeValue)
    }
}
