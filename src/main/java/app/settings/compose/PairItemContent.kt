/*
 * Holds alarm type and alarm duration states with their change handlers, plus one extra callback,
 * and renders them as one lazy-list item through alarmCategory.
 */
package app.settings.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.settings.SettingsHelper

class PairItemContent(
    private val alarmType: State<SettingsHelper.AlarmType>,
    private val onAlarmTypeChange: (SettingsHelper.AlarmType) -> Unit,
    private val alarmDuration: State<SettingsHelper.AlarmDuration>,
    private val onAlarmDurationChange: (SettingsHelper.AlarmDuration) -> Unit,
    private val onAction1: () -> Unit
) {

    @Composable
    fun LazyItemScope.renderItem() {
        // Each State is passed directly and is followed by its handler, with onAction1 last.
        alarmCategory(
            alarmType,
            onAlarmTypeChange,
            alarmDuration,
            onAlarmDurationChange,
            onAction1
        )
    }
}
