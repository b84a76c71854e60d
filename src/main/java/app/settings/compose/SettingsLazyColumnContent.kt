/*
 * Builds the settings screen list: the class is itself a function of LazyListScope, so an instance
 * can be handed to a LazyColumn as its content. The constructor takes only State holders,
 * callbacks and a few plain values, and invoke reads none of the State values. Instead it forwards
 * each group to one item, either by wrapping them in a content object and calling renderItem or by
 * calling a category function. Items are added under fixed string keys in one fixed order, which
 * is their order on screen. Changes flow back only through the callbacks, so the caller owns and
 * updates every State.
 */
package app.settings.compose

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import usecase.DatabaseDownloader.DownloadState
import app.network.Environment2
import app.settings.BuildType
import app.settings.SettingsHelper.AlarmDuration
import app.settings.SettingsHelper.AlarmType
import app.settings.SettingsHelper.AppLocale
import app.settings.SettingsHelper.AutoUpdateOption
import app.settings.SettingsHelper.FontSize
import app.settings.SettingsHelper.RetryInterval
import app.settings.SettingsHelper.UpdateFrequency
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker.UpdateState
import com.quatador.mobile.platform.phoenix.core.PhoenixAccount

/**
 * LazyColumn content for SettingsActivity with associated view state and actions
 */
class SettingsLazyColumnContent(
    private val accountState: State<PhoenixAccount?>,
    private val onAccountClick: () -> Unit,
    private val onAccountSwitch: () -> Unit,
    private val onAccountManage: () -> Unit,
    private val onAccountSignOut: () -> Unit,
    private val accountToggleState: State<Boolean>,
    private val onAccountToggle: () -> Unit,
    private val autoUpdateState: State<AutoUpdateOption>,
    private val onAutoUpdateChange: (AutoUpdateOption) -> Unit,
    private val simpleModeState: State<Boolean>,
    private val onSimpleModeChange: (Boolean) -> Unit,
    private val breakingNotificationState: State<Boolean>,
    private val onBreakingNotificationChange: (Boolean) -> Unit,
    private val appLocaleState: State<AppLocale>,
    private val onAppLocaleChange: (AppLocale) -> Unit,
    private val onAppLocaleReset: () -> Unit,
    private val fontSizeState: State<FontSize>,
    private val onFontSizeChange: (FontSize) -> Unit,
    private val lockScreenState: State<Boolean>,
    private val onLockScreenChange: (Boolean) -> Unit,
    private val databaseDownloadState: State<DownloadState>,
    private val onDatabaseLocaleChange: (AppLocale) -> Unit,
    private val onDatabaseClear: () -> Unit,
    private val alarmTypeState: State<AlarmType>,
    private val onAlarmTypeChange: (AlarmType) -> Unit,
    private val alarmDurationState: State<AlarmDuration>,
    private val onAlarmDurationChange: (AlarmDuration) -> Unit,
    private val onAlarmReset: () -> Unit,
    private val updateFrequencyState: State<UpdateFrequency>,
    private val onUpdateFrequencyChange: (UpdateFrequency) -> Unit,
    private val retryIntervalState: State<RetryInterval>,
    private val onRetryIntervalChange: (RetryInterval) -> Unit,
    private val realtimeEnabledState: State<Boolean>,
    private val onRealtimeEnabledChange: (Boolean) -> Unit,
    private val notificationOperationState: State<Boolean>,
    private val onNotificationOperationChange: (Boolean) -> Unit,
    private val isDebug: Boolean,
    private val debugToggleState: State<Boolean>,
    private val onDebugToggleChange: (Boolean) -> Unit,
    private val debugFlagState: State<Boolean>,
    private val onDebugFlagChange: (Boolean) -> Unit,
    private val buildType: BuildType,
    private val onDebugAction: () -> Unit,
    private val onDebugReset: () -> Unit,
    private val updateState: State<UpdateState?>,
    private val retryCountState: State<Int>,
    private val onUpdateStateChange: (UpdateState?) -> Unit,
    private val onUpdateCheck: () -> Unit,
    private val onUpdateCancel: () -> Unit,
    private val onOtherItemClick: () -> Unit,
    private val onLegalInfoClick: () -> Unit,
    private val onLegalNoticeClick: () -> Unit,
    private val versionName: String,
    private val onLegalTerms: () -> Unit,
    private val onPrivacyPolicy: () -> Unit,
    private val environmentState: State<Environment2>,
    private val onEnvironmentChange: (Environment2) -> Unit,
    private val onDebugLogs: () -> Unit,
    private val onDebugClear: () -> Unit,
    private val onDebugExport: () -> Unit
) : (LazyListScope) -> Unit {
    // Runs whenever the LazyColumn builds its content and adds exactly thirteen items with no
    // branching, so every call yields the same keys in the same order.
    override fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.apply {
            // Keys are plain strings and must stay distinct within this list, since LazyColumn
            // rejects duplicate keys; state remembered inside an item is tied to its key, so
            // renaming a key drops that state.
            item("account header") {
                AccountItemContent(
                    accountState,
                    onAccountClick,
                    onAccountSwitch
                ).run { renderItem() }
            }
            // Shares accountState with the header item above, so both items follow the same
            // account; this one also carries the manage, sign-out and toggle actions.
            item("account") {
                AccountToggleItemContent(
                    accountState,
                    onAccountManage,
                    onAccountSignOut,
                    accountToggleState,
                    onAccountToggle
                ).run { renderItem() }
            }
            // This section takes its composable straight from ComposableSingletons.itemLambda
            // instead of building a content object, because it needs none of the states or
            // callbacks held here.
            item(key = "widget", content = ComposableSingletons.itemLambda)
            // Groups the auto-update option with the simple-mode switch; a new choice goes back
            // through onAutoUpdateChange as a whole AutoUpdateOption value.
            item("data") {
                SwitchItemContent(
                    autoUpdateState,
                    onAutoUpdateChange,
                    simpleModeState,
                    onSimpleModeChange
                ).run { renderItem() }
            }
            // The largest item takes four separate settings plus the database download state, and
            // the database locale change and clear callbacks live here rather than in the data
            // item above.
            item("ui options") {
                LargeItemContent(
                    breakingNotificationState,
                    onBreakingNotificationChange,
                    appLocaleState,
                    onAppLocaleChange,
                    onAppLocaleReset,
                    fontSizeState,
                    onFontSizeChange,
                    lockScreenState,
                    onLockScreenChange,
                    databaseDownloadState,
                    onDatabaseLocaleChange,
                    onDatabaseClear
                ).run { renderItem() }
            }
            // Alarm type and duration each have their own change callback, and onAlarmReset is a
            // third, separate callback passed alongside them.
            item("alarm") {
                PairItemContent(
                    alarmTypeState,
                    onAlarmTypeChange,
                    alarmDurationState,
                    onAlarmDurationChange,
                    onAlarmReset
                ).run { renderItem() }
            }
            // Update frequency and retry interval are two independent selectors in one item, each
            // with its own State and change callback.
            item("realtime") {
                DualSelectorItemContent(
                    updateFrequencyState,
                    onUpdateFrequencyChange,
                    retryIntervalState,
                    onRetryIntervalChange
                ).run { renderItem() }
            }
            // isDebug and buildType are both forwarded here, so the notification section always
            // receives the debug toggle and flag pairs; invoke itself does not filter them by
            // build.
            item("notification") {
                notificationCategory(
                    realtimeEnabledState,
                    onRealtimeEnabledChange,
                    notificationOperationState,
                    onNotificationOperationChange,
                    isDebug,
                    debugToggleState,
                    onDebugToggleChange,
                    debugFlagState,
                    onDebugFlagChange,
                    buildType
                )
            }
            // Only two callbacks are passed and no State, so nothing this item shows is driven by
            // the states held in this class.
            item("clear data") { clearDataCategory(onDebugAction, onDebugReset) }
            // Receives the update state and retry count but not onUpdateCheck or onUpdateCancel,
            // which go to the others item; onUpdateStateChange takes a nullable UpdateState,
            // matching updateState.
            item("information") {
                informationCategory(
                    updateState,
                    retryCountState,
                    onUpdateStateChange
                )
            }
            // Three plain callbacks and no State: the update check and cancel actions sit here
            // next to onOtherItemClick.
            item("others") {
                ItemWithThreeActions(
                    onUpdateCheck,
                    onUpdateCancel,
                    onOtherItemClick
                ).run { renderItem() }
            }
            // versionName is a plain String, not a State, so a changed value only shows once a new
            // instance of this class is built.
            item("legal") {
                ItemWithTextAndActions(
                    onLegalInfoClick,
                    onLegalNoticeClick,
                    versionName,
                    onLegalTerms,
                    onPrivacyPolicy
                ).run { renderItem() }
            }
            // This item is added in every build, because invoke checks neither isDebug nor
            // buildType; buildType is passed on together with the environment state, its change
            // callback and the log actions.
            item("debugging") {
                StatefulItemContent(
                    buildType,
                    environmentState,
                    onEnvironmentChange,
                    onDebugLogs,
                    onDebugClear,
                    onDebugExport
                ).run { renderItem() }
            }
        }
    }

}
