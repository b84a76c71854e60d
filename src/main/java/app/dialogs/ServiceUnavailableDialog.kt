package app.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.res.ResourceIds
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialogDefaults

/** Tells that Google Play services, which the map needs, are not available; [onDismiss] when closed. */
@Composable
fun ServiceUnavailableDialog(onDismiss: () -> Unit) {
    BusDialogDefaults.textDialog(title = stringResource(ResourceIds.googleWarningTitle)) { onDismiss() }
}
