// Throwaway stand-in of issue 18, not a library: the stop action sheet (bus/ui/view/BusActionDialogKt.kt) is brought
// into the build by issue 19. Only the member that nearby/NearbyUiKt.kt calls, so the nearby screen compiles before
// that; delete this file when BusActionDialogKt.kt is in the build.
package bus.ui.view

import androidx.compose.runtime.Composable
import app.dialog.ActionSheetFragment
import app.dialog.TripType
import app.transit.Stop
import kotlinx.collections.immutable.ImmutableList

@Composable
fun stopActionDialog(
    stop: Stop,
    actions: ImmutableList<Action<TripType>>,
    callback: ActionSheetFragment.ActionCallback? = null,
    onDismiss: (StopEvent?) -> Unit,
) {
}
