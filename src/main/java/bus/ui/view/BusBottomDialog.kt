/*
 * Shows a full-screen dialog with a bottom sheet that slides up from below, holding a bold header,
 * the caller's content and one full-width action button. A mutex sets the order of a showing. The
 * sheet's enter animation starts only after the dialog content first composes. The first dismissal
 * takes the lock and keeps it, so only one dismissal runs per showing. Each dismissal path hides
 * the sheet, waits out the exit animation and then calls back, passing true only for the action
 * button.
 */
package bus.ui.view

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.res.ValueIds
import app.bus.theme.BusTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.random.Random
import com.quatador.mobile.client.android.abu.bus.ui.view.BusButton
import com.quatador.mobile.client.android.abu.bus.ui.view.BusDialogDefaults

/**
 * Nothing here changes `visible`, so the Dialog stays in composition until the caller sets it
 * false. `enterDuration` and `exitDuration` are milliseconds for the slide tweens.
 */
@Composable
fun BusBottomDialog(
    visible: Boolean,
    title: String,
    okButton: String,
    onDismissed: (Boolean) -> Unit,
    enterDuration: Int = 500,
    exitDuration: Int = 500,
    content: @Composable ColumnScope.() -> Unit
) {
    val scope = rememberCoroutineScope()
    // Drives AnimatedVisibility and survives across showings; a dismissal leaves it false, so each
    // new showing starts hidden and slides in.
    val shown = remember {
        mutableStateOf(false)
    }
    // Starts locked; the dialog content unlocks it once composed, and a dismissal keeps it locked
    val mutex = remember {
        Mutex(locked = true)
    }
    // A fresh random key each time `visible` changes, which restarts the LaunchedEffect below on
    // every toggle.
    val forced = remember(visible) {
        Random.nextLong()
    }
    // Set once the dialog content has released the lock for the current showing
    val released = remember(visible) {
        mutableStateOf(false)
    }

    // The inner coroutine suspends on the mutex until the SideEffect in the dialog unlocks it,
    // then sets `shown` so the slide-in starts against dialog content that is already composed.
    // withLock releases the lock afterwards so that a dismissal can take it.
    LaunchedEffect(forced) {
        if (visible) {
            launch {
                mutex.withLock {
                    shown.value = true
                }
            }
        }
    }
    if (visible) {
        Dialog(
            onDismissRequest = {
                scope.launch {
                    // Runs on back press or a tap outside the dialog window. Taking the lock and
                    // never releasing it makes any later dismissal in this showing suspend, and it
                    // also waits for the show coroutine to finish first. With exitDuration 500,
                    // the 500 ms delay lets the 500 ms slide-out tween end before the callback
                    // runs.
                    mutex.lock()
                    shown.value = false
                    delay(exitDuration.toLong())
                    onDismissed(false)
                }
            },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // Runs after every successful composition of the dialog content but releases the lock
            // only once per showing; the `isLocked` check avoids unlocking a mutex that is already free.
            SideEffect {
                if (!released.value) {
                    released.value = true
                    if (mutex.isLocked) {
                        mutex.unlock()
                    }
                }
            }
            // Both slides use the content's full height as the offset, so the content enters from
            // below the bottom edge and leaves the same way.
            AnimatedVisibility(
                visible = shown.value,
                enter = slideInVertically(animationSpec = tween(durationMillis = enterDuration)) { it },
                exit = slideOutVertically(animationSpec = tween(durationMillis = exitDuration)) { it }
            ) {
                val interaction = remember {
                    MutableInteractionSource()
                }
                // The full-screen Box catches taps around the sheet and runs the same lock, hide,
                // wait and report sequence, reporting false. Because indication is null, no ripple
                // is drawn.
                Box(
                    modifier = Modifier.fillMaxSize().clickable(
                        interactionSource = interaction,
                        indication = null,
                        onClick = {
                            scope.launch {
                                mutex.lock()
                                shown.value = false
                                delay(exitDuration.toLong())
                                onDismissed(false)
                            }
                        }
                    )
                ) {
                    Surface(
                        modifier = Modifier.fillMaxWidth()
                            .wrapContentHeight()
                            .align(Alignment.BottomCenter)
                            .clickable(
                                enabled = false,
                                onClick = {}
                            ),
                        shape = RoundedCornerShape(
                            topStart = 16.dp,
                            topEnd = 16.dp,
                            bottomEnd = 0.dp,
                            bottomStart = 0.dp
                        ),
                        elevation = BusDialogDefaults.elevation
                    ) {
                        Column {
                            DialogHeader(title)
                            content()
                            DialogAction(okButton) {
                                scope.launch {
                                    // The action button is the only one of the three paths that
                                    // reports true to onDismissed.
                                    mutex.lock()
                                    shown.value = false
                                    delay(exitDuration.toLong())
                                    onDismissed(true)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Full-width action button inset 24 dp at each side, 8 dp above and 16 dp below, passing the click
 * straight to `callback`.
 */
@Composable
private fun DialogAction(
    value: String,
    callback: () -> Unit
) = BusButton(
    modifier = Modifier.fillMaxWidth().padding(
        start = 24.dp,
        top = 8.dp,
        end = 24.dp,
        bottom = 16.dp
    ),
    text = value,
    onClick = callback
)

/**
 * Bold header text using the theme's header font size, line height and colour, followed by a 1 dp
 * divider in the resource colour and 8 dp of space before the caller's content.
 */
@Composable
private fun DialogHeader(
    value: String
) {
    val modifier = Modifier.fillMaxWidth().padding(
        start = 24.dp,
        top = 16.dp,
        end = 24.dp,
        bottom = 12.dp
    )
    val size = BusTheme.localTextSize.current.header.fontSize
    val height = BusTheme.localTextSize.current.header.lineHeight
    val color = BusTheme.localBusColors.current.headerText
    Text(
        text = value,
        modifier = modifier,
        color = color,
        fontSize = size,
        fontWeight = FontWeight.Bold,
        lineHeight = height
    )
    Divider(
        modifier = Modifier.fillMaxWidth().height(1.dp),
        color = colorResource(ValueIds.divider)
    )
    Spacer(modifier = Modifier.height(8.dp))
}
