/*
 * Publishes the light color integer from SettingsHelper through the shared state flow each time
 * emit runs.
 */
package app.settings

import kotlinx.coroutines.flow.MutableStateFlow

internal class AppColorLightFlowEmitter (
    private val flow: MutableStateFlow<Int>,
    private val helper: SettingsHelper
) {

    /**
     * Emit current value from settings
     */
    suspend fun emit() {
        // An equal value leaves collectors unnotified.
        flow.emit(helper.appColorLightValue)
    }
}
