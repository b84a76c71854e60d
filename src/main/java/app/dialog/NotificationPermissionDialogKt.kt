package app.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.res.ResourceIds
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialogDefaults

@Composable
fun NotificationPermissionDialog(onRequested: (Boolean) -> Unit) {
    val title = stringResource(ResourceIds.notificationPermissionTitle)
    val positiveButtonText = stringResource(ResourceIds.notificationPermissionPositiveButton)
    val negativeButtonText = stringResource(ResourceIds.notificationPermissionNegativeButton)
    val content = stringResource(ResourceIds.notificationPermissionMessage)
    // Arguments are positional, so their order must match the confirmDialog signature. The
    // dialog's Boolean result is passed unchanged to onRequested.
    BusDialogDefaults.confirmDialog(
        title,
        negativeButtonText,
        content,
        false,
        positiveButtonText,
        { onRequested(it) },
    )
}
