/*
 * Publishes the auto-update option held by SettingsHelper through the shared state flow each time
 * emit runs.
 */
package app.settings

import kotlinx.coroutines.flow.MutableStateFlow

internal class AutoUpdateOptionFlowEmitter(
    private val flow: MutableStateFlow<SettingsHelper.AutoUpdateOption>,
    private val helper: SettingsHelper
) {

    /**
     * Emit current value from settings
     */
    suspend fun emit() {
        // The setting is read at call time, so the flow updates only on emit.
        flow.emit(helper.autoUpdateOptionValue)
    }
}
