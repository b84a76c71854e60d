/*
 * Pushes the ringtone string stored in SettingsHelper into the shared state flow on each emit
 * call.
 */
package app.settings

import kotlinx.coroutines.flow.MutableStateFlow

internal class AlarmRingtoneFlowEmitter(
    private val flow: MutableStateFlow<String>,
    private val helper: SettingsHelper
) {

    /**
     * Emit current value from settings
     */
    suspend fun emit() {
        // Read at call time, so later setting changes need another emit.
        flow.emit(helper. alarmServiceRingtoneValue)
    }
}
