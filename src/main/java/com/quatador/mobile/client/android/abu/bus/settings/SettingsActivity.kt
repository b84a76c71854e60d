/*
 * Hosts the Compose settings screen and connects each of its state parameters to a view model
 * flow, and each callback to a view model setter or an activity action. Account actions go to the
 * account manager, and the legal and privacy entries start activities built by their builders. The
 * alarm sound is chosen through the system ringtone picker, whose result returns through
 * ringtonePicker, and entries this screen does not support show a toast. Signing out takes two
 * steps: the logout callbacks only raise logoutConfirmShown, and the confirm callback performs the
 * sign-out.
 */
package com.quatador.mobile.client.android.abu.bus.settings

import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.IntentCompat
import app.bus.ui.ToastHelper
import app.extensions.showPlainToast
import app.extensions.showResource
import app.res.R
import app.settings.AppSettings
import app.settings.SettingsHelper
import app.settings.compose.SettingsScreen
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker.UpdateState
import com.quatador.mobile.platform.phoenix.core.TermsAndPrivacyIntentBuilder
import privacy.PrivacyManager
import privacy.PrivacySettings

/**
 * The settings screen: the Compose settings of app/settings/compose, each entry joined to
 * [SettingsComposeViewModel].
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * The factory is given the application rather than the activity.
     */
    private val viewModel: SettingsComposeViewModel by viewModels { SettingsComposeViewModel.ViewModelFactory(application) }

    /**
     * Registered as a field, before the activity starts, as the result API requires; a cancelled
     * picker or a result without a picked URI leaves the ringtone unchanged.
     */
    private val ringtonePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.let { IntentCompat.getParcelableExtra(it, RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java) }
            ?.let { viewModel.setRingtone(it) }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created once in onCreate and captured by the callbacks below.
        val accountManager = PhoenixAccountManager.getInstance(this)
        // Used here only to read the current ringtone URI, which the picker shows preselected.
        val settings = SettingsHelper(this)
        // One handler shared by every entry this screen does not support.
        val notSupported = { ToastHelper.showNotSupported(this) }
        // the sign-in server's legal links: LegalLaunchType 1 the privacy policy, 0 the terms
        val terms = { startActivity(TermsAndPrivacyIntentBuilder().buildIntent(this, 0)) }
        val privacyPolicy = { startActivity(TermsAndPrivacyIntentBuilder().buildIntent(this, 1)) }
        setContent {
            // Both logout callbacks set this flag; the confirm callback clears it before signing
            // out, which closes the confirmation.
            val logoutConfirmShown = remember { mutableStateOf(false) }
            // Each collectAsState passes a State, so the screen reads the current value and
            // recomposes whenever a flow emits.
            SettingsScreen(
                phoenixAccount = viewModel.accountFlow.collectAsState(),
                onHeaderLogin = { accountManager.loginFrom(this) },
                // signing out asks once, by the account category's confirm item; the accounts
                // item opens the account list, where another account is added or one removed
                onHeaderLogout = { logoutConfirmShown.value = true },
                onAccountLogin = { accountManager.beginSignIn(this) },
                onAccountLogout = { logoutConfirmShown.value = true },
                showLogoutConfirm = logoutConfirmShown,
                onLogoutConfirmed = {
                    logoutConfirmShown.value = false
                    accountManager.endSignIn(this)
                },
                updateFrequency = viewModel.autoUpdateOptionFlow.collectAsState(),
                onUpdateFrequency = viewModel::setOption,
                incrementUpdate = viewModel.debugEnabledFlow.collectAsState(),
                onIncrementUpdate = viewModel::setDebugEnabled,
                topSwitchChecked = viewModel.simpleModeFlow.collectAsState(),
                onTopSwitchChange = viewModel::setRemoteEnabled,
                displayStyle = viewModel.appLocaleFlow.collectAsState(),
                onDisplayStyleChange = { locale ->
                    viewModel.setLocale(locale)
                    viewModel.checkUpdate()
                    viewModel.hasLocaleChanged()
                },
                onStyleItemClick = notSupported,
                displayOption = viewModel.fontSizeFlow.collectAsState(),
                onDisplayOptionChange = viewModel::setFontSize,
                bottomSwitchChecked = viewModel.lockScreenFlow.collectAsState(),
                onBottomSwitchChange = viewModel::setNotificationEnabled,
                alarmType = viewModel.alarmTypeFlow.collectAsState(),
                onAlarmType = viewModel::setType,
                alarmDuration = viewModel.alarmDurationFlow.collectAsState(),
                onAlarmDuration = viewModel::setDuration,
                onSpeech = {
                    ringtonePicker.launch(
                        Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
                            .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(settings.alarmServiceRingtoneValue))
                    )
                },
                busRefresh = viewModel.updateFrequencyFlow.collectAsState(),
                onBusRefresh = viewModel::setFrequency,
                trainRefresh = viewModel.retryIntervalFlow.collectAsState(),
                onTrainRefresh = viewModel::setInterval,
                isNews = viewModel.breakingFlow.collectAsState(),
                onNews = viewModel::setBreakingEnabled,
                isAlert = viewModel.notificationOperationFlow.collectAsState(),
                onAlert = viewModel::setOperationMode,
                showEventSwitch = viewModel.isSupported,
                isEvent = viewModel.notificationLoyaltyPlantFlow.collectAsState(),
                onEvent = viewModel::setOperationEnabled,
                isDebug = viewModel.notificationDebugFlow.collectAsState(),
                onDebug = viewModel::setDebugMode,
                databaseState = viewModel.databaseUpdateWorkerState.observeAsState(),
                databaseVersion = viewModel.lastUpdateVersionFlow.collectAsState(),
                isDebugBuild = AppSettings.buildType,
                onClearData = { viewModel.clearData { showResource(R.string.settings_data_cleared) } },
                onClearCache = {
                    viewModel.clearCache()
                    showResource(R.string.settings_cache_cleared)
                },
                onDatabaseUpdate = { state ->
                    // an update that a check found is downloaded; otherwise the server is asked again
                    if (state != UpdateState.CHECKING && state != UpdateState.PROGRESSING) {
                        // Example: UPDATE_NOTIFICATION passes true, while SUCCESS or FAILED pass
                        // false; during CHECKING or PROGRESSING a tap does nothing.
                        viewModel.setDatabaseUpdateEnabled(state == UpdateState.UPDATE_NOTIFICATION)
                    }
                },
                onOthersTerms = terms,
                onOthersPrivacy = privacyPolicy,
                onLicense = notSupported,
                onPolicyPrivacy = privacyPolicy,
                onPolicyTerms = terms,
                policyCalendar = PrivacyManager.yourPrivacyControlsText(this),
                onPolicy = {
                    startActivity(PrivacySettings.LinkBuilder().apply {
                        setLinkType(1)
                        // The active account is read when the entry is tapped, so it follows any
                        // account switch made since the screen opened.
                        setUserIdentity(accountManager.getActiveAccount(this@SettingsActivity))
                    }.createIntent(this))
                },
                onDetail = { PrivacySettings.SettingsBuilder().setUserIdentity(accountManager.getActiveAccount(this)).show(this) },
                isApiEnvironment = viewModel.environmentFlow.collectAsState(),
                onApiEnvironment = viewModel::setEnvironment,
                onUploadPreference = viewModel::uploadLocalPreference,
                onRemovePreference = viewModel::removeRemotePreference,
                onCheckPreference = {
                    viewModel.checkRemotePreference { showPlainToast(getString(R.string.settings_remote_preference_format, it.toString())) }
                },
                styleLoadState = viewModel.databaseUpdateState.collectAsState(),
                onDisplayStyleSelect = { viewModel.download(this, it) },
                onStyleRetry = viewModel::cancelDownload,
            )
        }
    }

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, SettingsActivity::class.java)
    }
}
