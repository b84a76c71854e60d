// Throwaway stand-in of issue 18, not a library: app/dialog/StopPendingActionDialogKt.kt (the alarm and add-stop
// dialogs that follow the stop sheet) is brought into the build by issue 19. Only the member that
// nearby/NearbyUiKt.kt calls; delete this file when StopPendingActionDialogKt.kt is in the build.
package app.dialog

import androidx.compose.runtime.Composable
import app.transit.Stop

@Composable
fun StopPendingActionDialog(
    pendingAction: bus.ui.view.StopEvent,
    stop: Stop,
    onCompletion: (StopEvent) -> Unit
) {
}
