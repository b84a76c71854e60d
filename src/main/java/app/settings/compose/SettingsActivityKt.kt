/*
 * Builds the settings screen in Jetpack Compose as one LazyColumn of category blocks. Each block
 * is a LazyItemScope extension that draws a category title, rows from SettingsComponents and a
 * closing Divider. Every setting comes in as a State and every change goes out through a callback,
 * so the screen keeps very little state of its own: only the logout-dialog flags and the widget
 * sheet flag are remembered here. Choice rows turn enum constants into labels and map the picked
 * index back to a constant. The build type hides debug-only rows, and a private helper formats the
 * database version line.
 */
package app.settings.compose

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Divider
import androidx.compose.material.Scaffold
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import app.api.ApiUrls
import app.bus.theme.BusTheme
import app.bus.ui.ToastHelper
import app.extensions.findActivity
import app.extensions.sendYi13nEvent
import app.network.Environment2
import app.res.ResourceIds
import app.settings.BuildType
import app.settings.SettingsHelper
import com.quatador.mobile.client.android.abu.bus.core.message.DebugPushPanelActivity
import com.quatador.mobile.client.android.abu.bus.loyalty.reminder.LoyaltyRemindersActivity
import com.quatador.mobile.client.android.abu.bus.share.data.DatabaseUpdateWorker
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialogDefaults
import com.quatador.mobile.platform.phoenix.core.PhoenixAccount
import com.yahoo.android.yconfig.ui.OptInActivity
import java.io.File
import kotlinx.collections.immutable.toImmutableList
import usecase.DatabaseDownloader

// Shows the logout dialog once the signed-in account disappears.
@Composable
internal fun AccountLogoutDialogHandler(phoenixAccount: State<PhoenixAccount?>) {
    // A non-null value means the confirm dialog is showing; the only value ever set here is
    // SettingsAction.LOGOUT, and the dialog's callback sets it back to null.
    var dialogType by remember { mutableStateOf<SettingsAction?>(null) }
    // Holds the account seen on the previous run of the effect, so that a change from signed in to
    // signed out can be told apart from the screen simply opening while signed out. It starts as
    // the current value, so an initial null never raises the dialog.
    var lastAccount by remember { mutableStateOf(phoenixAccount.value) }

    // The effect restarts each time the account value changes. For example, if lastAccount is
    // account A and the value becomes null, the condition holds and the dialog opens. If both are
    // null, or the value becomes a new account, nothing is shown.
    LaunchedEffect(phoenixAccount.value) {
        if (phoenixAccount.value == null && lastAccount != null) {
            dialogType = SettingsAction.LOGOUT
        }
        // Updated after the check on purpose: the next change must be compared against this value,
        // not against the one that started the screen.
        lastAccount = phoenixAccount.value
    }

    if (dialogType != null) {
        // The Boolean passed to the confirm callback is ignored. Confirming only hides the dialog
        // by clearing dialogType and sends the "bus_account_logout" event; it does not call any
        // logout callback.
        BusDialogDefaults.confirmDialog(
            stringResource(ResourceIds.logout_dialog_title),
            "",
            stringResource(ResourceIds.logout_dialog_message),
            false,
            stringResource(ResourceIds.logout_dialog_confirm),
            { _: Boolean ->
                dialogType = null
                sendYi13nEvent("bus_account_logout") {}
            }
        )
    }
}

/**
 * Header row of the list. It shows the account item when someone is signed in and the sign-in row
 * otherwise, and ends with a Divider in both cases.
 */
@Composable
internal fun LazyItemScope.accountCategory(
    phoenixAccount: State<PhoenixAccount?>,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
) {
    Column {
        // Reading the State value inside the composable means this item recomposes whenever the
        // account changes, which switches between the two rows.
        val account = phoenixAccount.value
        if (account != null) {
            // Null account fields become empty strings, because the item needs non-null text. The
            // fields are passed to the item exactly as named here.
            SettingsComponents.AccountItem(
                name = account.nickname ?: "",
                email = account.cookieDomain ?: "",
                imageUrl = account.username2 ?: "",
                onSignOutClick = onLogout
            )
        } else {
            SettingsComponents.SignInItem(onLogin)
        }
        Divider()
    }
}

@Composable
internal fun LazyItemScope.accountToggleCategory(
    phoenixAccount: State<PhoenixAccount?>,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
    showLogoutConfirm: State<Boolean>,
    onLogoutConfirmed: () -> Unit,
) {
    // Returning early leaves this LazyColumn item empty while signed out, so neither the category
    // title nor its Divider is drawn.
    val account = phoenixAccount.value
    if (account == null) return

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SettingsComponents.CategoryTitle(stringResource(ResourceIds.account_category_title))

        SettingsComponents.ClickableItem(
            title = stringResource(ResourceIds.account_login_title),
            description = stringResource(ResourceIds.account_login_summary),
            onClick = onLogin
        )
        SettingsComponents.ClickableItem(
            title = stringResource(ResourceIds.account_logout_title),
            description = stringResource(ResourceIds.account_logout_summary),
            onClick = onLogout
        )
        // Reading the flag here ties the visibility of the confirm row to showLogoutConfirm. The
        // row appears or disappears as soon as the caller changes that State.
        val showLogout = showLogoutConfirm.value
        // The confirm item shows only while showLogoutConfirm is true.
        if (showLogout) {
            SettingsComponents.ClickableItem(
                title = stringResource(ResourceIds.account_logout_confirm_title),
                description = stringResource(ResourceIds.account_logout_confirm_summary),
                onClick = onLogoutConfirmed
            )
        }
        Divider()
    }
}

/**
 * Draws the alarm rows: two enum pickers and a speech row. Each picker follows the same pattern
 * used by the other categories in this file.
 */
@Composable
internal fun LazyItemScope.alarmCategory(
    alarmType: State<SettingsHelper.AlarmType>,
    onAlarmType: (SettingsHelper.AlarmType) -> Unit,
    alarmDuration: State<SettingsHelper.AlarmDuration>,
    onAlarmDuration: (SettingsHelper.AlarmDuration) -> Unit,
    onSpeech: () -> Unit,
) {
    Column {
        SettingsComponents.CategoryTitle(stringResource(ResourceIds.alarm_category_title))

        val context = LocalContext.current
        // The order of values() sets the meaning of an index. Position i in the label list and the
        // index passed back by onSelect both refer to alarmTypeValues[i]. If the current value is
        // not in the array, indexOf gives -1.
        val alarmTypeValues = SettingsHelper.AlarmType.values()
        // The labels are built once, through each constant's titleFactory with the current
        // Context, and are reused on later recompositions because remember has no keys.
        val alarmTypeChoices = remember {
            alarmTypeValues.map { it.titleFactory(context) }.toImmutableList()
        }
        SettingsComponents.SelectionItem(
            title = stringResource(ResourceIds.alarm_type_title),
            description = stringResource(ResourceIds.alarm_type_summary),
            tag = stringResource(ResourceIds.alarm_type_title),
            choices = alarmTypeChoices,
            currentSelect = alarmTypeValues.indexOf(alarmType.value),
            onSelect = { index: Int ->
                onAlarmType(alarmTypeValues[index])
            }
        )

        // Same index-to-constant mapping as the alarm type picker. For example, picking index 1
        // calls onAlarmDuration with the second AlarmDuration constant.
        val durationValues = SettingsHelper.AlarmDuration.values()
        val durationChoices = remember {
            durationValues.map { it.titleFactory(context) }.toImmutableList()
        }
        SettingsComponents.SelectionItem(
            title = stringResource(ResourceIds.alarm_duration_title),
            description = stringResource(ResourceIds.alarm_duration_summary),
            tag = stringResource(ResourceIds.alarm_duration_title),
            choices = durationChoices,
            currentSelect = durationValues.indexOf(alarmDuration.value),
            onSelect = { index: Int ->
                onAlarmDuration(durationValues[index])
            }
        )

        SettingsComponents.ClickableItem(
            title = stringResource(ResourceIds.alarm_speech_title),
            description = stringResource(ResourceIds.alarm_speech_summary),
            onClick = onSpeech
        )

        Divider()
    }
}

/**
 * Groups the data-update settings: a picker for the update option and a switch for incremental
 * updates. Both changes go straight to the caller's callbacks.
 */
@Composable
internal fun LazyItemScope.autoUpdateCategory(
    updateFrequency: State<SettingsHelper.AutoUpdateOption>,
    onUpdateFrequency: (SettingsHelper.AutoUpdateOption) -> Unit,
    incrementUpdate: State<Boolean>,
    onIncrementUpdate: (Boolean) -> Unit,
) {
    Column {
        SettingsComponents.CategoryTitle(stringResource(ResourceIds.data_category_title))

        val context = LocalContext.current
        val updateFrequencyValues = SettingsHelper.AutoUpdateOption.values()
        val updateFrequencyChoices = remember {
            updateFrequencyValues.map { it.titleFactory(context) }.toImmutableList()
        }
        SettingsComponents.SelectionItem(
            title = stringResource(ResourceIds.update_frequency_title),
            description = stringResource(ResourceIds.update_frequency_summary),
            tag = stringResource(ResourceIds.update_frequency_title),
            choices = updateFrequencyChoices,
            currentSelect = updateFrequencyValues.indexOf(updateFrequency.value),
            onSelect = { index: Int ->
                onUpdateFrequency(updateFrequencyValues[index])
            }
        )

        // The switch shows incrementUpdate.value but never writes it. The caller has to update
        // that State in onIncrementUpdate, or the switch will not move.
        SettingsComponents.SwitchItem(
            title = stringResource(ResourceIds.increment_update_title),
            description = stringResource(ResourceIds.increment_update_summary),
            isChecked = incrementUpdate.value,
            onCheckedChange = onIncrementUpdate
        )

        Divider()
    }
}

/**
 * Two action rows with no state. The caller's callbacks decide what clearing data or cache
 * actually does.
 */
@Composable
internal fun LazyItemScope.clearDataCategory(
    onClearData: () -> Unit,
    onClearCache: () -> Unit,
) {
    Column {
        SettingsComponents.CategoryTitle(stringResource(ResourceIds.clear_data_category_title))

        SettingsComponents.ClickableItem(
            title = stringResource(ResourceIds.clear_data_title),
            description = stringResource(ResourceIds.clear_data_summary),
            onClick = onClearData
        )

        SettingsComponents.ClickableItem(
            title = stringResource(ResourceIds.clear_cache_title),
            description = stringResource(ResourceIds.clear_cache_summary),
            onClick = onClearCache
        )

        Divider()
    }
}

/**
 * Refresh settings for live info. Bus refresh is backed by SettingsHelper.UpdateFrequency and
 * train refresh by SettingsHelper.RetryInterval, each mapped through its own values() array.
 */
@Composable
internal fun LazyItemScope.realtimeInfoCategory(
    busRefresh: State<SettingsHelper.UpdateFrequency>,
    onBusRefresh: (SettingsHelper.UpdateFrequency) -> Unit,
    trainRefresh: State<SettingsHelper.RetryInterval>,
    onTrainRefresh: (SettingsHelper.RetryInterval) -> Unit,
) {
    Column {
        SettingsComponents.CategoryTitle(stringResource(ResourceIds.realtime_category_title))

        val context = LocalContext.current
        val busRefreshValues = SettingsHelper.UpdateFrequency.values()
        val busRefreshChoices = remember {
            busRefreshValues.map { it.titleFactory(context) }.toImmutableList()
        }
        SettingsComponents.SelectionItem(
            title = stringResource(ResourceIds.bus_refresh_title),
            description = stringResource(ResourceIds.bus_refresh_summary),
            tag = stringResource(ResourceIds.bus_refresh_title),
            choices = busRefreshChoices,
            currentSelect = busRefreshValues.indexOf(busRefresh.value),
            onSelect = { index: Int ->
                onBusRefresh(busRefreshValues[index])
            }
        )

        // This has its own values array and remembered labels, kept apart from the bus list, so
        // index positions from one picker are never used with the other.
        val trainRefreshValues = SettingsHelper.RetryInterval.values()
        val trainRefreshChoices = remember {
            trainRefreshValues.map { it.titleFactory(context) }.toImmutableList()
        }
        SettingsComponents.SelectionItem(
            title = stringResource(ResourceIds.train_refresh_title),
            description = stringResource(ResourceIds.train_refresh_summary),
            tag = stringResource(ResourceIds.train_refresh_title),
            choices = trainRefreshChoices,
            currentSelect = trainRefreshValues.indexOf(trainRefresh.value),
            onSelect = { index: Int ->
                onTrainRefresh(trainRefreshValues[index])
            }
        )

        Divider()
    }
}

/**
 * The general UI options, in this order: the top switch, the locale selector, the style row, the
 * display-option picker and the bottom switch.
 */
@Composable
internal fun LazyItemScope.generalCategory(
    topSwitchChecked: State<Boolean>,
    onTopSwitchChange: (Boolean) -> Unit,
    displayStyle: State<SettingsHelper.AppLocale>,
    onDisplayStyleChange: (SettingsHelper.AppLocale) -> Unit,
    onStyleItemClick: () -> Unit,
    displayOption: State<SettingsHelper.FontSize>,
    onDisplayOptionChange: (SettingsHelper.FontSize) -> Unit,
    bottomSwitchChecked: State<Boolean>,
    onBottomSwitchChange: (Boolean) -> Unit,
    styleLoadState: State<DatabaseDownloader.DownloadState>,
    onDisplayStyleSelect: (SettingsHelper.AppLocale) -> Unit,
    onStyleRetry: () -> Unit,
) {
    Column {
        SettingsComponents.CategoryTitle(stringResource(ResourceIds.ui_options_category_title))

        SettingsComponents.SwitchItem(
            title = stringResource(ResourceIds.ui_top_switch_title),
            description = stringResource(ResourceIds.ui_top_switch_summary),
            isChecked = topSwitchChecked.value,
            onCheckedChange = onTopSwitchChange
        )

        // The locale row gets the current locale, the download state, a retry callback and two
        // separate callbacks, one for a change and one for a selection. Which of them fires when
        // is decided inside SettingsLocaleSelectItem.
        SettingsLocaleSelectItem(displayStyle, onDisplayStyleChange, styleLoadState, onStyleRetry, onDisplayStyleSelect)

        SettingsComponents.ClickableItem(
            title = stringResource(ResourceIds.ui_style_item_title),
            description = stringResource(ResourceIds.ui_style_item_summary),
            onClick = onStyleItemClick
        )

        val context = LocalContext.current
        // FontSize choices follow the usual mapping: the label at index i is
        // FontSize.values()[i].titleFactory(context), and that index comes back through onSelect.
        val displayOptionValues = SettingsHelper.FontSize.values()
        val displayOptionChoices = remember {
            displayOptionValues.map { it.titleFactory(context) }.toImmutableList()
        }
        SettingsComponents.SelectionItem(
            title = stringResource(ResourceIds.display_option_title),
            description = stringResource(ResourceIds.display_option_summary),
            tag = stringResource(ResourceIds.display_option_title),
            choices = displayOptionChoices,
            currentSelect = displayOptionValues.indexOf(displayOption.value),
            onSelect = { index: Int ->
                onDisplayOptionChange(displayOptionValues[index])
            }
        )

        SettingsComponents.SwitchItem(
            title = stringResource(ResourceIds.ui_bottom_switch_title),
            description = stringResource(ResourceIds.ui_bottom_switch_summary),
            isChecked = bottomSwitchChecked.value,
            onCheckedChange = onBottomSwitchChange
        )

        Divider()
    }
}

/**
 * The widget row opens a Material 3 modal bottom sheet. Whether the sheet is open is stored in
 * this item, not passed in by the caller.
 */
@SuppressLint("NewApi")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LazyItemScope.widgetCategory() {
    // rememberSaveable keeps the open flag through configuration changes such as rotation, so an
    // open sheet comes back open.
    var showSheet by rememberSaveable { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState()

    // The sheet is composed only while the flag is true. Dismissing it sets the flag to false,
    // which removes it from the composition on the next pass.
    if (showSheet) {
        ModalBottomSheet(
            onDismissRequest = { showSheet = false },
            sheetState = sheetState
        ) {
            // The sheet content comes from ComposableSingletons.bottomSheetLambda, called with the
            // sheet's ColumnScope receiver.
            ComposableSingletons.bottomSheetLambda(this)
        }
    }

    Column {
        SettingsComponents.CategoryTitle(stringResource(ResourceIds.widget_category_title))

        // A click first sends the "setting_widget" event and then opens the sheet.
        SettingsComponents.ClickableItem(
            title = stringResource(ResourceIds.widget_item_title),
            description = stringResource(ResourceIds.widget_item_summary),
            onClick = {
                sendYi13nEvent("setting_widget") {}
                showSheet = true
            }
        )

        Divider()
    }
}

/**
 * Notification switches. News and alert always show; the event and debug switches each depend on a
 * flag that is not a State, so they only change when the caller recomposes with new arguments.
 */
@Composable
internal fun LazyItemScope.notificationCategory(
    isNews: State<Boolean>,
    onNews: (Boolean) -> Unit,
    isAlert: State<Boolean>,
    onAlert: (Boolean) -> Unit,
    showEventSwitch: Boolean,
    isEvent: State<Boolean>,
    onEvent: (Boolean) -> Unit,
    isDebug: State<Boolean>,
    onDebug: (Boolean) -> Unit,
    isDebugBuild: BuildType,
) {
    Column {
        SettingsComponents.CategoryTitle(stringResource(ResourceIds.notification_category_title))

        SettingsComponents.SwitchItem(
            title = stringResource(ResourceIds.news_notification_title),
            description = stringResource(ResourceIds.news_notification_summary),
            isChecked = isNews.value, onCheckedChange = onNews
        )

        SettingsComponents.SwitchItem(
            title = stringResource(ResourceIds.alert_notification_title),
            description = stringResource(ResourceIds.alert_notification_summary),
            isChecked = isAlert.value, onCheckedChange = onAlert
        )

        if (showEventSwitch) {
            SettingsComponents.SwitchItem(
                title = stringResource(ResourceIds.event_notification_title),
                description = stringResource(ResourceIds.event_notification_summary),
                isChecked = isEvent.value, onCheckedChange = onEvent
            )
        }

        // The debug switch needs exactly BuildType.Debug. This differs from environmentCategory,
        // which hides itself only for BuildType.Release.
        if (isDebugBuild == BuildType.Debug) {
            SettingsComponents.SwitchItem(
                title = stringResource(ResourceIds.debug_notification_title),
                description = stringResource(ResourceIds.debug_notification_summary),
                isChecked = isDebug.value, onCheckedChange = onDebug
            )
        }

        Divider()
    }
}

/**
 * Rows for developers that open tools and switch the API environment. The labels are fixed English
 * text, not string resources.
 */
@Composable
internal fun LazyItemScope.environmentCategory(
    isDebugBuild: BuildType,
    isApiEnvironment: State<Environment2>,
    onApiEnvironment: (Environment2) -> Unit,
    onUploadPreference: () -> Unit,
    onRemovePreference: () -> Unit,
    onCheckPreference: () -> Unit,
) {
    // Any build type other than Release shows this whole block. For Release the item stays empty.
    if (isDebugBuild == BuildType.Release) return

    Column {
        val context = LocalContext.current

        SettingsComponents.CategoryTitle("Debugging setting")

        SettingsComponents.ClickableItem(
            title = "Upload local preference",
            onClick = onUploadPreference
        )
        SettingsComponents.ClickableItem(
            title = "Remove remote preference",
            onClick = onRemovePreference
        )
        SettingsComponents.ClickableItem(
            title = "Check remote preference",
            onClick = onCheckPreference
        )

        // Shares "log.txt" from the app's files directory through the system chooser. FileProvider
        // turns the file into a content URI under the authority from ApiUrls, so the receiving app
        // gets a URI instead of a file path.
        SettingsComponents.ClickableItem(
            title = "Send Favorite Widget log",
            onClick = {
                val outFile = File(context.filesDir, "log.txt")
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.setType("text/*")
                val fileUri = FileProvider.getUriForFile(
                    context,
                    ApiUrls.fileProviderAuthority(),
                    outFile
                )
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing favorite widget log...")
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Sharing favorite widget log...")
                context.startActivity(Intent.createChooser(shareIntent, "Sharing favorite widget log"))
            }
        )

        // Despite the row title, the click opens LoyaltyRemindersActivity.
        SettingsComponents.ClickableItem(
            title = "List worker info",
            onClick = {
                val intent = Intent(context, LoyaltyRemindersActivity::class.java)
                context.startActivity(intent)
            }
        )

        SettingsComponents.ClickableItem(
            title = "Display Evaluate bucket",
            onClick = {
                context.startActivity(Intent(context, OptInActivity::class.java))
            }
        )

        SettingsComponents.ClickableItem(
            title = "Push Debug Panel",
            onClick = {
                val intent = Intent(context, DebugPushPanelActivity::class.java)
                context.startActivity(intent)
            }
        )

        // findActivity can return null. In that case the click does nothing; otherwise it shows
        // the not-supported toast for that Activity.
        SettingsComponents.ClickableItem(
            title = "Compose component Demo",
            onClick = {
                val activity = context.findActivity()
                if (activity != null) {
                    ToastHelper.showNotSupported(activity)
                }
            }
        )

        // The description is worked out again on every recomposition from the current environment,
        // so it follows changes at once. The choice labels are remembered only once.
        val currentEnv = isApiEnvironment.value
        val environmentDescription = currentEnv.titleFactory(context)
        val environmentValues = Environment2.values()
        val environmentChoices = remember {
            environmentValues.map { it.titleFactory(context) }.toImmutableList()
        }
        // onSelect turns the index back into a constant through Environment2.values(). Picking
        // index 0, for example, sends the first declared environment to onApiEnvironment.
        SettingsComponents.SelectionItem(
            title = "API Environment",
            description = environmentDescription,
            tag = "API Environment",
            choices = environmentChoices,
            currentSelect = environmentValues.indexOf(isApiEnvironment.value),
            onSelect = { index: Int ->
                onApiEnvironment(environmentValues[index])
            }
        )
    }
}

/**
 * Shows a single row whose description reflects the state of the database update. A click passes
 * the state of the moment to the caller.
 */
@Composable
internal fun LazyItemScope.informationCategory(
    databaseState: State<DatabaseUpdateWorker.UpdateState?>,
    databaseVersion: State<Int>,
    onDatabaseUpdate: (DatabaseUpdateWorker.UpdateState?) -> Unit,
) {
    Column {
        SettingsComponents.CategoryTitle(stringResource(ResourceIds.information_category_title))

        val title = stringResource(ResourceIds.database_version_title)

        val currentState = databaseState.value
        // Only SUCCESS shows the version text from versionLabel. FAILED, UPDATE_NOTIFICATION and
        // PROGRESSING each have their own message. CHECKING, null and any other value all fall to
        // the "checking" text.
        val description = when (currentState) {
            DatabaseUpdateWorker.UpdateState.SUCCESS -> {
                versionLabel(LocalContext.current, databaseVersion.value)
            }
            DatabaseUpdateWorker.UpdateState.FAILED -> {
                stringResource(ResourceIds.database_update_failed)
            }
            DatabaseUpdateWorker.UpdateState.UPDATE_NOTIFICATION -> {
                stringResource(ResourceIds.database_update_notification)
            }
            DatabaseUpdateWorker.UpdateState.PROGRESSING -> {
                stringResource(ResourceIds.database_updating)
            }
            DatabaseUpdateWorker.UpdateState.CHECKING -> {
                stringResource(ResourceIds.database_checking)
            }
            else -> {
                stringResource(ResourceIds.database_checking)
            }
        }

        // The click reads databaseState.value when it runs, not the value captured at composition,
        // so the caller sees the newest state.
        SettingsComponents.ClickableItem(
            title = title, description = description,
            onClick = {
                onDatabaseUpdate(databaseState.value)
            }
        )

        Divider()
    }
}

/**
 * Terms, privacy and license rows, each passed straight to its callback.
 */
@Composable
internal fun LazyItemScope.actionCategory(
    onTerms: () -> Unit,
    onPrivacy: () -> Unit,
    onLicense: () -> Unit,
) {
    Column {
        SettingsComponents.CategoryTitle(stringResource(ResourceIds.others_category_title))

        SettingsComponents.ClickableItem(
            title = stringResource(ResourceIds.others_terms_title),
            onClick = onTerms
        )

        SettingsComponents.ClickableItem(
            title = stringResource(ResourceIds.others_privacy_title),
            onClick = onPrivacy
        )

        SettingsComponents.ClickableItem(
            title = stringResource(ResourceIds.others_license_title),
            onClick = onLicense
        )

        Divider()
    }
}

/**
 * Policy rows. policyCalendar is used as given for a row title, so the caller must supply text
 * that is already formatted.
 */
@Composable
internal fun LazyItemScope.textActionCategory(
    onPrivacy: () -> Unit,
    onTerms: () -> Unit,
    policyCalendar: String,
    onPolicy: () -> Unit,
    onDetail: () -> Unit,
) {
    Column {
        SettingsComponents.CategoryTitle(stringResource(ResourceIds.policy_category_title))

        SettingsComponents.ClickableItem(
            title = stringResource(ResourceIds.policy_privacy_title),
            onClick = onPrivacy
        )

        SettingsComponents.ClickableItem(
            title = stringResource(ResourceIds.policy_terms_title),
            onClick = onTerms
        )

        // Unlike the other rows, this title does not go through stringResource.
        SettingsComponents.ClickableItem(
            title = policyCalendar,
            onClick = onPolicy
        )

        SettingsComponents.ClickableItem(
            title = stringResource(ResourceIds.policy_detail_title),
            onClick = onDetail
        )

        Divider()
    }
}

/**
 * Root of the screen. It takes all states and callbacks and passes each group to the category that
 * uses it. Apart from the remembered dialog and sheet flags, it keeps no state of its own.
 */
@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@ExperimentalMaterial3Api
@Composable
internal fun SettingsScreen(
    phoenixAccount: State<PhoenixAccount?>,
    onHeaderLogin: () -> Unit,
    onHeaderLogout: () -> Unit,
    onAccountLogin: () -> Unit,
    onAccountLogout: () -> Unit,
    showLogoutConfirm: State<Boolean>,
    onLogoutConfirmed: () -> Unit,
    updateFrequency: State<SettingsHelper.AutoUpdateOption>,
    onUpdateFrequency: (SettingsHelper.AutoUpdateOption) -> Unit,
    incrementUpdate: State<Boolean>,
    onIncrementUpdate: (Boolean) -> Unit,
    topSwitchChecked: State<Boolean>,
    onTopSwitchChange: (Boolean) -> Unit,
    displayStyle: State<SettingsHelper.AppLocale>,
    onDisplayStyleChange: (SettingsHelper.AppLocale) -> Unit,
    onStyleItemClick: () -> Unit,
    displayOption: State<SettingsHelper.FontSize>,
    onDisplayOptionChange: (SettingsHelper.FontSize) -> Unit,
    bottomSwitchChecked: State<Boolean>,
    onBottomSwitchChange: (Boolean) -> Unit,
    alarmType: State<SettingsHelper.AlarmType>,
    onAlarmType: (SettingsHelper.AlarmType) -> Unit,
    alarmDuration: State<SettingsHelper.AlarmDuration>,
    onAlarmDuration: (SettingsHelper.AlarmDuration) -> Unit,
    onSpeech: () -> Unit,
    busRefresh: State<SettingsHelper.UpdateFrequency>,
    onBusRefresh: (SettingsHelper.UpdateFrequency) -> Unit,
    trainRefresh: State<SettingsHelper.RetryInterval>,
    onTrainRefresh: (SettingsHelper.RetryInterval) -> Unit,
    isNews: State<Boolean>,
    onNews: (Boolean) -> Unit,
    isAlert: State<Boolean>,
    onAlert: (Boolean) -> Unit,
    showEventSwitch: Boolean,
    isEvent: State<Boolean>,
    onEvent: (Boolean) -> Unit,
    isDebug: State<Boolean>,
    onDebug: (Boolean) -> Unit,
    databaseState: State<DatabaseUpdateWorker.UpdateState?>,
    databaseVersion: State<Int>,
    isDebugBuild: BuildType,
    onClearData: () -> Unit,
    onClearCache: () -> Unit,
    onDatabaseUpdate: (DatabaseUpdateWorker.UpdateState?) -> Unit,
    onOthersTerms: () -> Unit,
    onOthersPrivacy: () -> Unit,
    onLicense: () -> Unit,
    onPolicyPrivacy: () -> Unit,
    onPolicyTerms: () -> Unit,
    policyCalendar: String,
    onPolicy: () -> Unit,
    onDetail: () -> Unit,
    isApiEnvironment: State<Environment2>,
    onApiEnvironment: (Environment2) -> Unit,
    onUploadPreference: () -> Unit,
    onRemovePreference: () -> Unit,
    onCheckPreference: () -> Unit,
    styleLoadState: State<DatabaseDownloader.DownloadState>,
    onDisplayStyleSelect: (SettingsHelper.AppLocale) -> Unit,
    onStyleRetry: () -> Unit,
) {
    // The Scaffold's content padding is not used, so the list is laid out without offsets for the
    // top bar.
    BusTheme {
        Scaffold(
            topBar = ComposableSingletons.settingsTitleLambda
        ) {
            // The dialog handler sits outside the LazyColumn, so it stays composed and watches the
            // account even when the account items have scrolled off screen and are not composed.
            AccountLogoutDialogHandler(phoenixAccount)
            // The order of the items here is the order of categories on screen. Each category is a
            // separate lazy item, so it is only composed while it is visible.
            LazyColumn {
                item { accountCategory(phoenixAccount, onHeaderLogin, onHeaderLogout) }
                item {
                    accountToggleCategory(
                        phoenixAccount, onAccountLogin, onAccountLogout, showLogoutConfirm, onLogoutConfirmed
                    )
                }
                item { widgetCategory() }
                item { autoUpdateCategory(updateFrequency, onUpdateFrequency, incrementUpdate, onIncrementUpdate) }
                item {
                    generalCategory(
                        topSwitchChecked, onTopSwitchChange, displayStyle, onDisplayStyleChange, onStyleItemClick,
                        displayOption, onDisplayOptionChange, bottomSwitchChecked, onBottomSwitchChange,
                        styleLoadState, onDisplayStyleSelect, onStyleRetry
                    )
                }
                item { alarmCategory(alarmType, onAlarmType, alarmDuration, onAlarmDuration, onSpeech) }
                item { realtimeInfoCategory(busRefresh, onBusRefresh, trainRefresh, onTrainRefresh) }
                item {
                    notificationCategory(
                        isNews, onNews, isAlert, onAlert, showEventSwitch, isEvent, onEvent, isDebug, onDebug,
                        isDebugBuild
                    )
                }
                item { clearDataCategory(onClearData, onClearCache) }
                item { informationCategory(databaseState, databaseVersion, onDatabaseUpdate) }
                item { actionCategory(onOthersTerms, onOthersPrivacy, onLicense) }
                item { textActionCategory(onPolicyPrivacy, onPolicyTerms, policyCalendar, onPolicy, onDetail) }
                // This item is always added to the list, but for Release builds
                // environmentCategory returns at once, so it draws nothing.
                item {
                    environmentCategory(
                        isDebugBuild, isApiEnvironment, onApiEnvironment, onUploadPreference, onRemovePreference,
                        onCheckPreference
                    )
                }
            }
        }
    }
}

/**
 * Builds the database version text from the app's package version and the database version number.
 */
private fun versionLabel(context: Context, version: Int): String {
    var versionName = ""
    // If the package lookup throws NameNotFoundException, versionName stays empty and the format
    // string is still filled in. With versionName "2.3" and version code 45, for example, the text
    // is "2.3(45)".
    try {
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        versionName = pInfo.versionName + "(" + PackageInfoCompat.getLongVersionCode(pInfo) + ")"
    } catch (ignored: PackageManager.NameNotFoundException) {
    }

    // A database version of 0 is shown as "n/a", and any other value gets a "V" prefix, so 7
    // becomes "V7". Both parts go into database_version_format in that order.
    return context.getString(
        ResourceIds.database_version_format,
        versionName,
        if (version == 0) "n/a" else "V$version"
    )
}
