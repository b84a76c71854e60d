/*
 * Binds two settings selections, update frequency and retry interval, each paired with its change
 * handler, and renders them as one lazy-list item via realtimeInfoCategory.
 */
package app.settings.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.settings.SettingsHelper

class DualSelectorItemContent(
    private val updateFrequency: State<SettingsHelper.UpdateFrequency>,
    private val onUpdateFrequencyChange: (SettingsHelper.UpdateFrequency) -> Unit,
    private val retryInterval: State<SettingsHelper.RetryInterval>,
    private val onRetryIntervalChange: (SettingsHelper.RetryInterval) -> Unit
) {

    /**
     * 두 선택 상태와 각각의 변경 핸들러를 넘겨 항목을 그립니다.
     */
    @Composable
    fun LazyItemScope.renderItem() {
        // The State objects are handed over as they are, so this method never reads their values
        // itself.
        realtimeInfoCategory(
            updateFrequency,
            onUpdateFrequencyChange,
            retryInterval,
            onRetryIntervalChange
        )
    }
}
