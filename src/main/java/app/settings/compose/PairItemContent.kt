package app.settings.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.functions.OneArgFunction
import app.functions.ZeroArgFunction
import app.settings.SettingsHelper

/**
 * Type and duration each travel with their own handler. onAction1 is the one extra callback and is
 * passed last.
 */
class PairItemContent(
    private val alarmType: State<SettingsHelper.AlarmType>,
    private val onAlarmTypeChange: OneArgFunction<SettingsHelper.AlarmType, Unit>,
    private val alarmDuration: State<SettingsHelper.AlarmDuration>,
    private val onAlarmDurationChange: OneArgFunction<SettingsHelper.AlarmDuration, Unit>,
    private val onAction1: ZeroArgFunction<Unit>
) {

    @Composable
    fun LazyItemScope.renderItem() {
        alarmCategory(
            alarmType,
            onAlarmTypeChange,
            alarmDuration,
            onAlarmDurationChange,
            onAction1
        )
    }
}
