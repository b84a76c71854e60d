/*
 * Copies SettingsHelper's current alarm duration into the shared state flow each time emit runs.
 */
package app.settings

import kotlinx.coroutines.flow.MutableStateFlow

internal class AlarmDurationFlowEmitter(
    private val flow: MutableStateFlow<SettingsHelper.AlarmDuration>,
    private val helper: SettingsHelper
) {

    /**
     * Emit current value from settings
     */
    suspend fun emit() {
        // Emitting an unchanged value notifies no collectors.
        flow.emit(helper.alarmDurationValue)
    }
}
