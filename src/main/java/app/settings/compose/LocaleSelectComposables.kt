/*
 * Shows a settings item that opens a locale picker, requests a database download for the chosen
 * locale, and applies the new locale only once that download reports success.
 * SettingsLocaleSelectItem keeps a remembered LanguageDownloadState: null shows no dialog,
 * DownloadNone shows the picker and DownloadRetry shows the retry dialog for its target locale.
 * Both dialogs read the shared download state on every recomposition and report transitions back
 * through onStateChanged. The download and cancel work itself happens in the caller's request
 * callbacks.
 */
package app.settings.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import usecase.DatabaseDownloader
import app.res.ResourceIds
import app.settings.SettingsHelper
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialogDefaults
import kotlinx.collections.immutable.toImmutableList

/**
 * Retry dialog for a failed download, shown until a download succeeds or the user cancels.
 */
@Composable
private fun DownloadRetryDialog(
    appLocale: SettingsHelper.AppLocale,
    databaseDownloadState: State<DatabaseDownloader.DownloadState>,
    onAppLocaleSelected: (SettingsHelper.AppLocale) -> Unit,
    requestDownloadDatabase: (SettingsHelper.AppLocale) -> Unit,
    requestCancelDownloadDatabase: () -> Unit,
    onStateChanged: (LanguageDownloadState?) -> Unit,
) {
    // Checked during composition. A successful completion applies the locale and closes the
    // dialog, while a failed one leaves it open for another attempt.
    when (databaseDownloadState.value) {
        is DatabaseDownloader.DownloadState.DownloadComplete -> {
            val completeState =
                databaseDownloadState.value as DatabaseDownloader.DownloadState.DownloadComplete
            if (completeState.isSuccess) {
                onAppLocaleSelected(completeState.targetLocale)
                onStateChanged(null)
            }
        }
        is DatabaseDownloader.DownloadState.Downloading -> {
            // Do nothing, dialog should remain visible until download is complete
        }
        is DatabaseDownloader.DownloadState.Idle -> {}
    }

    // Both dismiss flags are false, so neither button closes the dialog by itself. It closes only
    // when onStateChanged(null) clears the parent state.
    val isDownloading = databaseDownloadState.value is DatabaseDownloader.DownloadState.Downloading

    BusDialogDefaults.confirmDialog(
        title = stringResource(ResourceIds.downloadRetryTitle),
        body = stringResource(ResourceIds.downloadRetryBody),
        positiveActionText = stringResource(ResourceIds.downloadRetryAction),
        dismissOnClickOnPositiveAction = false,
        dismissOnClickOnNegativeAction = false,
        onConfirm = { isOk ->
            if (isOk == true) {
                // Retries the same locale that was carried in DownloadRetry.
                requestDownloadDatabase(appLocale)
            } else {
                // Any result other than true, including null, cancels the download and closes the
                // dialog.
                requestCancelDownloadDatabase()
                onStateChanged(null)
            }
        },
        contentWithTitleBodyAndCancel = { _, _, buttonEnabler, updateState ->
            BusDialogDefaults.dialogTextBody(
                text = stringResource(ResourceIds.downloadRetryContent),
                null,
            )
            updateState(true)
            buttonEnabler(!isDownloading, isDownloading)
        },
    )
}

/**
 * Single-choice locale picker that starts a download and hands off to the retry dialog if that
 * download fails.
 */
@Composable
private fun LocaleSelectDialog(
    appLocaleState: State<SettingsHelper.AppLocale>,
    databaseDownloadState: State<DatabaseDownloader.DownloadState>,
    onAppLocaleSelected: (SettingsHelper.AppLocale) -> Unit,
    requestDownloadDatabase: (SettingsHelper.AppLocale) -> Unit,
    requestCancelDownloadDatabase: () -> Unit,
    onStateChanged: (LanguageDownloadState?) -> Unit,
) {
    val context = LocalContext.current
    val appLocaleValues = SettingsHelper.AppLocale.values()

    // On success the parent state is cleared before the locale is applied. On failure the parent
    // switches to DownloadRetry, which replaces this picker with the retry dialog for the same
    // target locale.
    when (databaseDownloadState.value) {
        is DatabaseDownloader.DownloadState.DownloadComplete -> {
            val completeState =
                databaseDownloadState.value as DatabaseDownloader.DownloadState.DownloadComplete
            if (completeState.isSuccess) {
                onStateChanged(null)
                onAppLocaleSelected(completeState.targetLocale)
            } else {
                onStateChanged(
                    LanguageDownloadState.DownloadRetry(
                        targetLocale = completeState.targetLocale,
                    ),
                )
            }
        }
        is DatabaseDownloader.DownloadState.Idle,
        is DatabaseDownloader.DownloadState.Downloading,
        -> {}
    }

    // The unnamed false arguments are passed positionally. preSelectItemIndex is -1 when the
    // current locale is not among the values.
    BusDialogDefaults.singleChoiceDialog(
        title = stringResource(ResourceIds.localeSettingTitle),
        positiveActionText = stringResource(ResourceIds.dialogPositiveAction),
        negativeActionText = stringResource(ResourceIds.dialogNegativeAction),
        false,
        items = appLocaleValues.map { appLocale ->
            appLocale.titleFactory(context)
        }.toImmutableList(),
        preSelectItemIndex = appLocaleValues.indexOf(appLocaleState.value),
        false,
        onConfirm = { index ->
            if (index == null || index == -1 || appLocaleValues[index] == appLocaleState.value) {
                // A null index, -1 or the already active locale counts as no change. For example,
                // if the current locale is at index 2 and index 2 is confirmed, any download is
                // cancelled and the picker closes.
                requestCancelDownloadDatabase()
                onStateChanged(null)
            } else {
                // A different locale only starts a download. It is applied later, when a
                // successful DownloadComplete for it arrives.
                appLocaleValues[index].let { appLocale ->
                    requestDownloadDatabase(appLocale)
                }
            }
        },
    )
}

/**
 * Entry point that wires the caller's locale and download state into the two dialogs.
 */
@Composable
fun SettingsLocaleSelectItem(
    appLocaleState: State<SettingsHelper.AppLocale>,
    onAppLocaleSelected: (SettingsHelper.AppLocale) -> Unit,
    databaseDownloadState: State<DatabaseDownloader.DownloadState>,
    requestCancelDownloadDatabase: () -> Unit,
    requestDownloadDatabase: (SettingsHelper.AppLocale) -> Unit,
) {
    // Null means no dialog is shown. The dialogs set this value through their onStateChanged
    // callbacks.
    var downloadState by remember {
        mutableStateOf<LanguageDownloadState?>(null)
    }

    // Clicking sets DownloadNone, which opens the picker.
    SettingsComponents.ClickableItem(
        title = stringResource(ResourceIds.localeSettingTitle),
        description = stringResource(ResourceIds.localeSettingSubtitle),
        onClick = {
            downloadState = LanguageDownloadState.DownloadNone
        },
    )

    // Binding to the local val state lets the DownloadRetry branch read targetLocale through a
    // smart cast.
    when (val state = downloadState) {
        is LanguageDownloadState.DownloadNone,
        -> {
            LocaleSelectDialog(
                appLocaleState = appLocaleState,
                databaseDownloadState = databaseDownloadState,
                onAppLocaleSelected = onAppLocaleSelected,
                requestDownloadDatabase = requestDownloadDatabase,
                requestCancelDownloadDatabase = requestCancelDownloadDatabase,
                onStateChanged = { downloadState = it },
            )
        }

        is LanguageDownloadState.DownloadRetry,
        -> {
            DownloadRetryDialog(
                appLocale = state.targetLocale,
                databaseDownloadState = databaseDownloadState,
                onAppLocaleSelected = onAppLocaleSelected,
                requestDownloadDatabase = requestDownloadDatabase,
                requestCancelDownloadDatabase = requestCancelDownloadDatabase,
                onStateChanged = { downloadState = it },
            )
        }

        // With no dialog state, only the clickable item is rendered.
        null -> {}
    }
}
