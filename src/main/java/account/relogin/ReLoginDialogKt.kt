/*
 * Offers the user a choice to log in again, either as a Compose dialog or as a Material dialog on
 * an activity. Confirming switches PhoenixAccountManager back to the current user name, and
 * cancelling sets the account to null. startReLoginFlow maps a ReLoginFlow step to one of two
 * actions: it either shows the prompt and tells the responder, or it reports completion along with
 * whether an active account remains. validateAccount runs the repository's re-login validation in
 * viewModelScope, but only when the repository is a ViewModel.
 */
package account.relogin

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.extensions.launchSafely
import app.res.ResourceIds
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialogDefaults

/**
 * Asks the user to log in again: confirming logs in with the current user name again,
 * dismissing signs the user out.
 */
@Composable
fun AccountValidateDialog() {
    val context = LocalContext.current

    BusDialogDefaults.textDialog(
        title = context.getString(ResourceIds.re_login_title),
        positiveButtonText = context.getString(ResourceIds.re_login_confirm),
        negativeButtonText = context.getString(ResourceIds.re_login_cancel),
        message = context.getString(ResourceIds.re_login_message)
    ){
        // Only an explicit true re-logs in, so a false or null result from the dialog signs the
        // user out.
        if (it == true) context.reLogin() else context.signOut()
    }
}

private fun AppCompatActivity.promptReLoginDialog() {
    // Because the dialog is not cancelable, back presses and outside taps cannot close it, and the
    // user must pick a button that changes the account state.
    MaterialAlertDialogBuilder(this)
        .setTitle(ResourceIds.re_login_title)
        .setMessage(ResourceIds.re_login_message)
        .setPositiveButton(ResourceIds.re_login_confirm) { dialog, _ -> onReLoginConfirmed(this, dialog) }
        .setNegativeButton(ResourceIds.re_login_cancel) { dialog, _ -> onReLoginCancelled(this, dialog) }
        .setCancelable(false)
        .create()
        .show()
}

private fun onReLoginConfirmed(activity: AppCompatActivity, dialog: DialogInterface) {
    // The account change runs before the dialog is dismissed, in both button handlers.
    activity.reLogin()
    dialog.dismiss()
}

private fun onReLoginCancelled(activity: AppCompatActivity, dialog: DialogInterface) {
    activity.signOut()
    dialog.dismiss()
}

fun Context.signOut() {
    PhoenixAccountManager.getInstance(this).setAccount(this, null)
}

fun Context.reLogin() {
    val accountManager = PhoenixAccountManager.getInstance(this)
    // This re-selects the same user name instead of asking for a new one.
    accountManager.switchAccount(this, accountManager.getCurrentUserName(this))
}

fun AppCompatActivity.startReLoginFlow(
    step: ReLoginFlow.ReLoginStep?,
    responder: ReLoginResponder,
    onReloginRequest: () -> Unit = { promptReLoginDialog() },
    onFlowCompleted: (isLoggedIn: Boolean) -> Unit
) {
    // A null step or any other step does nothing.
    when (step) {
        ReLoginFlow.ReLoginStep.ShowReLoginDialog -> {
            onReloginRequest()
            // The prompt is invoked first, and the responder is told afterwards.
            responder.onReLoginRequested()
        }

        ReLoginFlow.ReLoginStep.Completed -> {
            responder.onCompleted()
            // isLoggedIn is true only if an active account exists once the flow is done.
            onFlowCompleted(
                PhoenixAccountManager.getInstance(this).getActiveAccount(this) != null
            )
        }

        else -> {}
    }
}

/**
 * If the repository is not a ViewModel, the safe cast yields null and no validation starts.
 */
internal fun DashboardRepository.validateAccount() {
    (this as? ViewModel)?.run { viewModelScope.launchSafely { getReLoginFlow().validate() } }
}
