/*
 * Pairs an auto-update option state and a boolean switch state with their change handlers, and
 * renders them as one lazy-list item through autoUpdateCategory.
 */
package app.settings.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.settings.SettingsHelper

class SwitchItemContent(
    private val autoUpdateOptionState: State<SettingsHelper.AutoUpdateOption>,
    private val onAutoUpdateOptionChange: (SettingsHelper.AutoUpdateOption) -> Unit,
    private val switchState: State<Boolean>,
    private val onSwitchChange: (Boolean) -> Unit
) {

    @Composable
    fun LazyItemScope.renderItem() {
        // Arguments are forwarded in constructor order, with each State followed by its handler.
        autoUpdateCategory(
            autoUpdateOptionState,
            onAutoUpdateOptionChange,
            switchState,
            onSwitchChange
        )
    }
}
