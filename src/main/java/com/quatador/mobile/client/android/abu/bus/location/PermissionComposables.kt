/*
 * Compose dialogs that ask the user to upgrade to precise location or to accept a permission
 * rationale. Each dialog turns the boolean result of a shared text dialog into a choice enum, and
 * a screen wrapper routes that enum to one of two caller lambdas. The rationale screen shows
 * nothing while its state holds null.
 */
package com.quatador.mobile.client.android.abu.bus.location

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialogDefaults
import app.activity.AppPreferences
import resources.AppRes

@Composable
fun LocationUpgradeScreen(onTurnOn: () -> Unit, onCancel: () -> Unit) {
    LocationUpgradeDialog { choice ->
        when (choice) {
            LocationUpgradeChoice.TurnOnPrecise -> onTurnOn()
            LocationUpgradeChoice.Cancel -> onCancel()
        }
    }
    // This runs during composition, so the flag is set as soon as the dialog is composed,
    // whichever button is pressed later, and again on each recomposition.
    AppPreferences.neverAskFineLocationPermission = true
}

@Composable
fun LocationUpgradeDialog(onResult: (LocationUpgradeChoice) -> Unit) {
    val title = stringResource(AppRes.locationUpgradeTitle)
    val description = stringResource(AppRes.locationUpgradeDescription)
    val turnOnPreciseButtonText = stringResource(AppRes.turnOnPrecise)
    val cancelButtonText = stringResource(AppRes.cancel)

    BusDialogDefaults.textDialog(
        title = title,
        positiveButtonText = turnOnPreciseButtonText,
        negativeButtonText = cancelButtonText,
        message = description
    ) { result ->
        when (result) {
            true -> onResult(LocationUpgradeChoice.TurnOnPrecise)
            // Any result other than true, including null, counts as Cancel, so each callback
            // invocation yields one of the two choices.
            false, null -> onResult(LocationUpgradeChoice.Cancel)
        }
    }
}

@Composable
fun RationaleScreen(
    rationaleState: State<PermissionActivity.RationaleState?>,
    onShow: () -> Unit,
    onOkToAsk: () -> Unit,
    onDontAskAgain: () -> Unit,
) {
    // Nothing is shown while the state is null. onShow is called inside composition, so it runs
    // again on every recomposition while a state is present.
    rationaleState.value?.let { state ->
        onShow()
        RationaleDialog(state.title(), state.description()) { choice ->
            when (choice) {
                RationaleChoice.OkToAsk -> onOkToAsk()
                RationaleChoice.DontAskAgain -> onDontAskAgain()
            }
        }
    }
}

@Composable
fun RationaleDialog(title: String, description: String, onResult: (RationaleChoice) -> Unit) {
    val acceptButtonText = stringResource(AppRes.rationaleAccept)
    val cancelButtonText = stringResource(AppRes.rationaleDecline)

    BusDialogDefaults.textDialog(
        title = title,
        positiveButtonText = acceptButtonText,
        negativeButtonText = cancelButtonText,
        message = description
    ) { result ->
        when (result) {
            true -> onResult(RationaleChoice.OkToAsk)
            // As in the upgrade dialog, false and null both become DontAskAgain.
            false, null -> onResult(RationaleChoice.DontAskAgain)
        }
    }
}
