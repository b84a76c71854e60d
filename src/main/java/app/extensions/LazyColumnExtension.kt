/*
 * Calls a callback whenever the list starts scrolling. The effect observes isScrollInProgress and
 * fires on each transition to true.
 */
package app.extensions

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow

@Composable
fun LazyListState.OnScrolled(onListScrolled: () -> Unit) {
    // The effect reads the latest lambda without restarting collection when the caller passes a
    // new one.
    val updatedOnListScrolled by rememberUpdatedState(onListScrolled)

    LaunchedEffect(this) {
        // snapshotFlow emits only when the value changes, so the callback runs once per scroll
        // start, not once per frame.
        snapshotFlow { this@OnScrolled.isScrollInProgress }
            .collect { isScrolling ->
                if (isScrolling) {
                    updatedOnListScrolled()
                }
            }
    }
}
