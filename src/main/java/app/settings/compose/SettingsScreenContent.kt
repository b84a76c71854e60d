/*
 * Builds the Settings screen as a composable function object that is called with the padding of
 * its surrounding layout. The constructor captures each setting's State and change callback, and
 * invoke draws an account logout dialog handler and then a banner column holding a
 * SettingsListContent built from those same captures. The object holds no mutable state of its
 * own: settings are read through the States and written through the callbacks, so whoever creates
 * this object decides where a change is stored. Many parameters share the types () -> Unit,
 * State<Boolean> or (Boolean) -> Unit, so an argument given positionally in the wrong slot still
 * compiles and only shows up as a wrong action at run time. Named arguments avoid this.
 */
package app.settings.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.bus.ui.BusBannerColumn
import app.config.ScaffoldConfig
import app.network.Environment2
import app.settings.BuildType
import app.settings.SettingsHelper.AlarmDuration
import app.settings.SettingsHelper.AlarmType
import app.settings.SettingsHelper.AppLocale
import app.settings.SettingsHelper.AutoUpdateOption
import app.settings.SettingsHelper.FontSize
import app.settings.SettingsHelper.RetryInterval
import app.settings.SettingsHelper.UpdateFrequency
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker
import com.quatador.mobile.platform.phoenix.core.PhoenixAccount
import usecase.DatabaseDownloader.DownloadState

/**
 * Content of the Settings screen, laid out inside the padding of its surrounding layout.
 */
internal class SettingsScreenContent(
    private val accountState: State<PhoenixAccount?>,
    private val onSignInClick: () -> Unit,
    private val onProfileClick: () -> Unit,
    private val onAccountSettingsClick: () -> Unit,
    private val onLogoutClick: () -> Unit,
    private val isLoggedInState: State<Boolean>,
    private val onLoginClick: () -> Unit,
    private val autoUpdateOptionState: State<AutoUpdateOption>,
    private val onAutoUpdateOptionChange: (AutoUpdateOption) -> Unit,
    private val breakingNewsEnabledState: State<Boolean>,
    private val onBreakingNewsChange: (Boolean) -> Unit,
    private val operationNewsEnabledState: State<Boolean>,
    private val onOperationNewsChange: (Boolean) -> Unit,
    private val appLocaleState: State<AppLocale>,
    private val onAppLocaleChange: (AppLocale) -> Unit,
    private val onFontSizeDialogClick: () -> Unit,
    private val fontSizeState: State<FontSize>,
    private val onFontSizeChange: (FontSize) -> Unit,
    private val simpleModeState: State<Boolean>,
    private val onSimpleModeChange: (Boolean) -> Unit,
    private val downloadState: State<DownloadState>,
    private val onLocaleSelected: (AppLocale) -> Unit,
    private val onDownloadClick: () -> Unit,
    private val alarmTypeState: State<AlarmType>,
    private val onAlarmTypeChange: (AlarmType) -> Unit,
    private val alarmDurationState: State<AlarmDuration>,
    private val onAlarmDurationChange: (AlarmDuration) -> Unit,
    private val onAlarmTestClick: () -> Unit,
    private val updateFrequencyState: State<UpdateFrequency>,
    private val onUpdateFrequencyChange: (UpdateFrequency) -> Unit,
    private val retryIntervalState: State<RetryInterval>,
    private val onRetryIntervalChange: (RetryInterval) -> Unit,
    private val lockScreenState: State<Boolean>,
    private val onLockScreenChange: (Boolean) -> Unit,
    private val widgetEnabledState: State<Boolean>,
    private val onWidgetEnabledChange: (Boolean) -> Unit,
    private val debugEnabled: Boolean,
    private val debugOptionState: State<Boolean>,
    private val onDebugOptionChange: (Boolean) -> Unit,
    private val verboseLoggingState: State<Boolean>,
    private val onVerboseLoggingChange: (Boolean) -> Unit,
    private val buildType: BuildType,
    private val onClearDataClick: () -> Unit,
    private val onClearCacheClick: () -> Unit,
    private val updateState: State<DatabaseUpdateWorker.UpdateState?>,
    private val updateProgress: State<Int>,
    private val onUpdateStateChange: (DatabaseUpdateWorker.UpdateState?) -> Unit,
    private val onDebugAction1: () -> Unit,
    private val onDebugAction2: () -> Unit,
    private val onDebugAction3: () -> Unit,
    private val onDebugAction4: () -> Unit,
    private val onDebugAction5: () -> Unit,
    private val currentDbLang: String,
    private val onDebugAction6: () -> Unit,
    private val onDebugAction7: () -> Unit,
    private val environmentState: State<Environment2>,
    private val onEnvironmentChange: (Environment2) -> Unit,
    private val onDebugAction8: () -> Unit,
    private val onDebugAction9: () -> Unit,
    private val onDebugAction10: () -> Unit
) : @Composable (PaddingValues) -> Unit {

    // This runs each time the caller recomposes. Its two children are emitted in a fixed order,
    // the logout dialog handler first and then the banner column, so in composition order the
    // handler comes before the list. Nothing here reads a State's value directly, so a setting
    // change does not by itself recompose this function; only the child that reads that State
    // recomposes.
    @Composable
    override fun invoke(paddingValues: PaddingValues) {

        // The handler gets the same account State object that is later passed to the list, so both
        // read one shared account value. Because the State is passed rather than its current
        // value, the read happens inside the handler, and an account change recomposes the handler
        // rather than this whole method.
        AccountLogoutDialogHandler(
            phoenixAccount = accountState
        )

        // A new default ScaffoldConfig is created on every call, so the banner column gets no
        // layout options from the caller. In the trailing block, SettingsListContent is built with
        // the captured values and then invoked right away as a composable through the trailing
        // parentheses. The list is therefore a fresh instance each time this block recomposes, but
        // it always gets the same captured States and callbacks, so it shows nothing different
        // until one of those States changes.
        BusBannerColumn(config = ScaffoldConfig()) {
            // Every argument is forwarded unchanged, so a new setting must be
            // added to both the constructor and this call. States go down as State objects, not as
            // their values, so the reads and the recompositions they cause stay inside
            // SettingsListContent. debugEnabled, buildType and currentDbLang are plain values
            // fixed when this object is built, so changing one needs a new instance. The nullable
            // update state is passed on as null with no default filled in.
            SettingsListContent(
                currentUserProvider = accountState,
                onOpenProfileInfo = onSignInClick,
                onLoginClicked = onProfileClick,
                onLogoutClicked = onAccountSettingsClick,
                onProfileClicked = onLogoutClick,
                isWifiOnly = isLoggedInState,
                onPriceFormatChanged = onLoginClick,
                tripVariantProvider = autoUpdateOptionState,
                onTripVariantChanged = onAutoUpdateOptionChange,
                isAutoUpdateEnabled = breakingNewsEnabledState,
                onAutoUpdateChanged = onBreakingNewsChange,
                isBackgroundUpdateEnabled = operationNewsEnabledState,
                onBackgroundUpdateToggle = onOperationNewsChange,
                localeProvider = appLocaleState,
                onLocaleSelected = onAppLocaleChange,
                onLocalePickerOpen = onFontSizeDialogClick,
                fontSizeProvider = fontSizeState,
                onFontSizeChanged = onFontSizeChange,
                isAnimationsEnabled = simpleModeState,
                onAnimationsToggle = onSimpleModeChange,
                alarmTypeProvider = downloadState,
                onLocaleChanged = onLocaleSelected,
                onRingtonePickerOpen = onDownloadClick,
                alarmDurationProvider = alarmTypeState,
                onAlarmDurationChanged = onAlarmTypeChange,
                updateFrequencyProvider = alarmDurationState,
                onUpdateFrequencyChanged = onAlarmDurationChange,
                onCheckUpdateClick = onAlarmTestClick,
                retryIntervalProvider = updateFrequencyState,
                onRetryIntervalChanged = onUpdateFrequencyChange,
                displayModeProvider = retryIntervalState,
                onDisplayModeChanged = onRetryIntervalChange,
                isAdaUpdateEnabled = lockScreenState,
                onAdaUpdateToggle = onLockScreenChange,
                silentPreviewEnabledProvider = widgetEnabledState,
                onSilentPreviewToggle = onWidgetEnabledChange,
                isDebugBuild = debugEnabled,
                isFpsCounterEnabled = debugOptionState,
                onFpsCounterToggle = onDebugOptionChange,
                isMapPreviewEnabled = verboseLoggingState,
                onMapPreviewToggle = onVerboseLoggingChange,
                buildVariant = buildType,
                onVersionClick = onClearDataClick,
                onChangeLogClick = onClearCacheClick,
                initialUpdateState = updateState,
                updateProgressProvider = updateProgress,
                onAdaUpdateClick = onUpdateStateChange,
                onRateUsClick = onDebugAction1,
                onContributeOpenSourceClick = onDebugAction2,
                onSubmitFeedbackClick = onDebugAction3,
                onPrivacyPolicyClick = onDebugAction4,
                onTermsOfUseClick = onDebugAction5,
                appNameLabel = currentDbLang,
                onShareAppClick = onDebugAction6,
                onFollowInstagramClick = onDebugAction7,
                currentEnvironmentProvider = environmentState,
                onEnvironmentChanged = onEnvironmentChange,
                onClearExo = onDebugAction8,
                onActivateDebugMenu = onDebugAction9,
                onToggleFpsCounter = onDebugAction10
            )()
        }
    }
}
