package bus.ui.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.res.ResourceIds
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialogDefaults

@Composable
fun ShowWarningDialog(onDismissRequest: (Boolean) -> Unit) {
    val confirmButtonText: String = stringResource(ResourceIds.googleWarningTitle)
    val dismissButtonText: String = stringResource(ResourceIds.googleWarningPositive)
    val gmpModuleUrl: String = stringResource(ResourceIds.googleWarningConfirm)

    // The dialog has no body text. googleWarningConfirm labels the confirm button and
    // googleWarningPositive labels the dismiss button.
    BusDialogDefaults.confirmDialog(
        title = confirmButtonText,
        body = "",
        positiveActionText = gmpModuleUrl,
        negativeActionText = dismissButtonText,
        onConfirm = onDismissRequest,
    )
}
