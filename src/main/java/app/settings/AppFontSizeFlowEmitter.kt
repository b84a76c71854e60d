/*
 * Copies the font size stored in SettingsHelper into the shared state flow each time emit runs.
 */
package app.settings

import kotlinx.coroutines.flow.MutableStateFlow

internal class AppFontSizeFlowEmitter (
    private val flow: MutableStateFlow<SettingsHelper.FontSize>,
    private val helper: SettingsHelper
) {

    /**
     * Emit current value from settings
     */
    suspend fun emit() {
        // Read at call time; repeating an unchanged size notifies no collectors.
        flow.emit(helper.fontSizeValue)
    }
}
