/*
 * Shows a text dialog for a preference ErrorCode, with its title and a message made of its
 * description plus, when flagged, its code. On confirm, an auth failure starts sign-in, and the
 * dismiss callback then runs for every button result.
 */
package app.migration.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import app.res.R
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialogDefaults

@Composable
fun ShowErrorDialog(errorCode: ErrorCode, onDismissRequest: () -> Unit) {

    val context = LocalContext.current

    //Error Description
    val errorDescription = buildString {
        // Append description
        append(context.getString(errorCode.errorDescriptionRes))
        // The newline keeps the error id, when appended, on its own line below the description.
        append("\n")

        // Append error code
        if (errorCode.shouldDisplayErrorCode) {
            append(context.getString(R.string.error_id, errorCode.code))
        }
    }

    BusDialogDefaults.textDialog(
        title = context.getString(errorCode.errorTitleRes),
        positiveButtonText = context.getString(
            when (errorCode.isAuthFail()) {
                true -> R.string.try_signing_in
                else -> R.string.dismiss
            }
        ),
        negativeButtonText = "",
        message = errorDescription
    ) {
        when (it) {
            true -> {
                // Only a positive result on an auth failure requests login; any other result just
                // dismisses.
                if (errorCode.isAuthFail()) {
                    PhoenixAccountManager.getInstance(context).loginFromCurrentActivity()
                }
            }
            else -> {
            }
        }
        // Runs after any login request, whatever the button result.
        onDismissRequest.invoke()
    }

}
