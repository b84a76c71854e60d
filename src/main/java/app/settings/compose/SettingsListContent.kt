/*
 * Renders a settings screen as one lazily laid out column whose item content comes from
 * SettingsLazyColumnContent. The class is built with every value and event handler the list needs,
 * as Compose State holders, plain values and callbacks, and keeps them all as private read-only
 * fields. Calling the instance as a composable passes every field, in constructor order, to
 * SettingsLazyColumnContent inside a remember block and gives the stored result to LazyColumn.
 * Callers therefore build an instance with all dependencies first and then invoke it from a
 * composition. The class holds no mutable state of its own.
 */
package app.settings.compose

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker
import com.quatador.mobile.platform.phoenix.core.PhoenixAccount
import app.network.Environment2
import app.settings.BuildType
import app.settings.SettingsHelper
import usecase.DatabaseDownloader

/**
 * Each parameter is handed unchanged to SettingsLazyColumnContent, and the arguments are
 * positional, so the order here must match that function's parameter order. Adding, removing or
 * reordering a parameter means editing three places together: this constructor, the remember key
 * list and the call's argument list. State parameters are kept as holders rather than as read
 * values, so reading a holder's value gives the value current at the time of the read.
 * isDebugBuild, buildVariant and appNameLabel are the only plain values, fixed when the instance
 * is built.
 */
internal class SettingsListContent(
    private val currentUserProvider: State<PhoenixAccount?>,
    private val onOpenProfileInfo: () -> Unit,
    private val onLoginClicked: () -> Unit,
    private val onLogoutClicked: () -> Unit,
    private val onProfileClicked: () -> Unit,
    private val isWifiOnly: State<Boolean>,
    private val onPriceFormatChanged: () -> Unit,
    private val tripVariantProvider: State<SettingsHelper.AutoUpdateOption>,
    private val onTripVariantChanged: (SettingsHelper.AutoUpdateOption) -> Unit,
    private val isAutoUpdateEnabled: State<Boolean>,
    private val onAutoUpdateChanged: (Boolean) -> Unit,
    private val isBackgroundUpdateEnabled: State<Boolean>,
    private val onBackgroundUpdateToggle: (Boolean) -> Unit,
    private val localeProvider: State<SettingsHelper.AppLocale>,
    private val onLocaleSelected: (SettingsHelper.AppLocale) -> Unit,
    private val onLocalePickerOpen: () -> Unit,
    private val fontSizeProvider: State<SettingsHelper.FontSize>,
    private val onFontSizeChanged: (SettingsHelper.FontSize) -> Unit,
    private val isAnimationsEnabled: State<Boolean>,
    private val onAnimationsToggle: (Boolean) -> Unit,
    private val alarmTypeProvider: State<DatabaseDownloader.DownloadState>,
    private val onLocaleChanged: (SettingsHelper.AppLocale) -> Unit,
    private val onRingtonePickerOpen: () -> Unit,
    private val alarmDurationProvider: State<SettingsHelper.AlarmType>,
    private val onAlarmDurationChanged: (SettingsHelper.AlarmType) -> Unit,
    private val updateFrequencyProvider: State<SettingsHelper.AlarmDuration>,
    private val onUpdateFrequencyChanged: (SettingsHelper.AlarmDuration) -> Unit,
    private val onCheckUpdateClick: () -> Unit,
    private val retryIntervalProvider: State<SettingsHelper.UpdateFrequency>,
    private val onRetryIntervalChanged: (SettingsHelper.UpdateFrequency) -> Unit,
    private val displayModeProvider: State<SettingsHelper.RetryInterval>,
    private val onDisplayModeChanged: (SettingsHelper.RetryInterval) -> Unit,
    private val isAdaUpdateEnabled: State<Boolean>,
    private val onAdaUpdateToggle: (Boolean) -> Unit,
    private val silentPreviewEnabledProvider: State<Boolean>,
    private val onSilentPreviewToggle: (Boolean) -> Unit,
    private val isDebugBuild: Boolean,
    private val isFpsCounterEnabled: State<Boolean>,
    private val onFpsCounterToggle: (Boolean) -> Unit,
    private val isMapPreviewEnabled: State<Boolean>,
    private val onMapPreviewToggle: (Boolean) -> Unit,
    private val buildVariant: BuildType,
    private val onVersionClick: () -> Unit,
    private val onChangeLogClick: () -> Unit,
    private val initialUpdateState: State<DatabaseUpdateWorker.UpdateState?>,
    private val updateProgressProvider: State<Int>,
    private val onAdaUpdateClick: (DatabaseUpdateWorker.UpdateState?) -> Unit,
    private val onRateUsClick: () -> Unit,
    private val onContributeOpenSourceClick: () -> Unit,
    private val onSubmitFeedbackClick: () -> Unit,
    private val onPrivacyPolicyClick: () -> Unit,
    private val onTermsOfUseClick: () -> Unit,
    private val appNameLabel: String,
    private val onShareAppClick: () -> Unit,
    private val onFollowInstagramClick: () -> Unit,
    private val currentEnvironmentProvider: State<Environment2>,
    private val onEnvironmentChanged: (Environment2) -> Unit,
    private val onClearExo: () -> Unit,
    private val onActivateDebugMenu: () -> Unit,
    private val onToggleFpsCounter: () -> Unit,
) {

    // As an operator invoke, this is called as instance() like a function. It must run inside a
    // composition because it uses remember and LazyColumn.
    @Composable
    operator fun invoke() {
        // The column takes the parent's full height. Its content argument is the value that
        // remember returns, not a list-building lambda written inline, so the list content is
        // built only as often as that remembered value is recomputed.
        LazyColumn(
            modifier = Modifier.fillMaxHeight(),
            // The list content is rebuilt whenever any captured state or callback changes.
            content = remember(
                currentUserProvider,
                onOpenProfileInfo,
                onLoginClicked,
                onLogoutClicked,
                onProfileClicked,
                isWifiOnly,
                onPriceFormatChanged,
                tripVariantProvider,
                onTripVariantChanged,
                isAutoUpdateEnabled,
                onAutoUpdateChanged,
                isBackgroundUpdateEnabled,
                onBackgroundUpdateToggle,
                localeProvider,
                onLocaleSelected,
                onLocalePickerOpen,
                fontSizeProvider,
                onFontSizeChanged,
                isAnimationsEnabled,
                onAnimationsToggle,
                alarmTypeProvider,
                onLocaleChanged,
                onRingtonePickerOpen,
                alarmDurationProvider,
                onAlarmDurationChanged,
                updateFrequencyProvider,
                onUpdateFrequencyChanged,
                onCheckUpdateClick,
                retryIntervalProvider,
                onRetryIntervalChanged,
                displayModeProvider,
                onDisplayModeChanged,
                isAdaUpdateEnabled,
                onAdaUpdateToggle,
                silentPreviewEnabledProvider,
                onSilentPreviewToggle,
                isDebugBuild,
                isFpsCounterEnabled,
                onFpsCounterToggle,
                isMapPreviewEnabled,
                onMapPreviewToggle,
                buildVariant,
                onVersionClick,
                onChangeLogClick,
                initialUpdateState,
                updateProgressProvider,
                onAdaUpdateClick,
                onRateUsClick,
                onContributeOpenSourceClick,
                onSubmitFeedbackClick,
                onPrivacyPolicyClick,
                onTermsOfUseClick,
                appNameLabel,
                onShareAppClick,
                onFollowInstagramClick,
                currentEnvironmentProvider,
                onEnvironmentChanged,
                onClearExo,
                onActivateDebugMenu,
                onToggleFpsCounter,
            ) {
                // This call is the remember calculation itself, not code run inside the list
                // scope. It runs once when the block first enters the composition and again only
                // when some key no longer equals its previous value. Whatever it returns is stored
                // and passed to LazyColumn as content, so it must have LazyColumn's content type,
                // a function with a LazyListScope receiver. The State holders are compared as
                // holders, so a change in a held value alone does not rerun this call. Within one
                // instance every key is a val and never changes. A rerun therefore needs a
                // different instance at this call site whose arguments differ, such as a newly
                // created callback lambda.
                SettingsLazyColumnContent(
                    currentUserProvider,
                    onOpenProfileInfo,
                    onLoginClicked,
                    onLogoutClicked,
                    onProfileClicked,
                    isWifiOnly,
                    onPriceFormatChanged,
                    tripVariantProvider,
                    onTripVariantChanged,
                    isAutoUpdateEnabled,
                    onAutoUpdateChanged,
                    isBackgroundUpdateEnabled,
                    onBackgroundUpdateToggle,
                    localeProvider,
                    onLocaleSelected,
                    onLocalePickerOpen,
                    fontSizeProvider,
                    onFontSizeChanged,
                    isAnimationsEnabled,
                    onAnimationsToggle,
                    alarmTypeProvider,
                    onLocaleChanged,
                    onRingtonePickerOpen,
                    alarmDurationProvider,
                    onAlarmDurationChanged,
                    updateFrequencyProvider,
                    onUpdateFrequencyChanged,
                    onCheckUpdateClick,
                    retryIntervalProvider,
                    onRetryIntervalChanged,
                    displayModeProvider,
                    onDisplayModeChanged,
                    isAdaUpdateEnabled,
                    onAdaUpdateToggle,
                    silentPreviewEnabledProvider,
                    onSilentPreviewToggle,
                    isDebugBuild,
                    isFpsCounterEnabled,
                    onFpsCounterToggle,
                    isMapPreviewEnabled,
                    onMapPreviewToggle,
                    buildVariant,
                    onVersionClick,
                    onChangeLogClick,
                    initialUpdateState,
                    updateProgressProvider,
                    onAdaUpdateClick,
                    onRateUsClick,
                    onContributeOpenSourceClick,
                    onSubmitFeedbackClick,
                    onPrivacyPolicyClick,
                    onTermsOfUseClick,
                    appNameLabel,
                    onShareAppClick,
                    onFollowInstagramClick,
                    currentEnvironmentProvider,
                    onEnvironmentChanged,
                    onClearExo,
                    onActivateDebugMenu,
                    onToggleFpsCounter,
                )
            },
        )
    }
}
