/*
 * Shows an action dialog titled with the tracker's alias and offers one action per TrackerFunction
 * value. It passes the chosen action's payload, or null when the action is null, to
 * onActionClicked together with the tracker.
 */
package bus.tracker.sort

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import tracker.Tracker
import state.TrackerFunction
import bus.ui.view.Action
import bus.ui.view.busActionDialog
import kotlinx.collections.immutable.toImmutableList

@Composable
fun TrackerFunctionDialog(
    clickedTracker: Tracker,
    onActionClicked: (TrackerFunction?, Tracker) -> Unit
) {
    val context = LocalContext.current
    val title = clickedTracker.alias
    // Actions appear in TrackerFunction's declaration order.
    val entries =
        TrackerFunction.values().map { it.toAction(context) }.toImmutableList()
    val actionClicked = remember(clickedTracker, onActionClicked) { { action: Action<TrackerFunction>? ->
        onActionClicked(action?.payload, clickedTracker)
    }}
    busActionDialog(title, true, entries, actionClicked)
}
