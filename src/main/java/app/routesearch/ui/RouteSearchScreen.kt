/*
 * Jetpack Compose screen that overlays a route-search keypad and a row of quick-action buttons on
 * the full available area, sliding each vertically with 200 ms animations according to the
 * KeyboardState. RouteSearchScreen holds the keypad's current key and routes each key press either
 * into a keypad key change or into an edited TextFieldValue handed back to the caller.
 * RouteSearchContent hides or shows the system keyboard, reports a target Y for the quick-action
 * row through requestUpdateQuickActionY, and offsets the keypad; the row is drawn at the
 * quickActionY the caller passes back in. ShowSearchQuickAction draws the optional city button and
 * a keyboard-switch button whose icon follows the state.
 */
package app.routesearch.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import app.extensions.applyKeyInput
import com.quatador.mobile.client.android.abu.bus.model.Key
import com.quatador.mobile.client.android.abu.bus.search.KeyboardState
import com.quatador.mobile.client.android.abu.bus.search.ui.ComposeRouteSearchKeyboardView

/**
 * Height reserved for the shown bus keypad; with a maxHeight of 800.dp the keypad's top is
 * translated to 800 - 232 = 568.dp.
 */
private val BusKeypadHeight = 232.dp

@Composable
fun RouteSearchScreen(
    keyboardStatus: KeyboardState,
    keyboardHeight: Int,
    initKeyPadKey: String,
    showCitySelect: Boolean,
    quickActionY: Float?,
    onCitySelectClicked: () -> Unit,
    onSwitchKeyboardClicked: () -> Unit,
    provideCurrentUserInput: () -> TextFieldValue,
    requestUpdateQuickActionY: (Float) -> Unit,
    requestUpdateUserInput: (TextFieldValue, Key.Action) -> Unit
) {
    // initKeyPadKey is read only on first composition; later changes to that argument do not reset
    // the remembered key.
    var searchText by remember { mutableStateOf(initKeyPadKey) }

    RouteSearchContent(
        keyboardStatus = keyboardStatus,
        keyboardHeight = keyboardHeight,
        keypadKey = searchText,
        showCitySelect = showCitySelect,
        quickActionY = quickActionY,
        onCitySelectClicked = onCitySelectClicked,
        onSwitchKeyboardClicked = onSwitchKeyboardClicked,
        onKey = { key ->
            if (key.action == Key.Action.Route) {
                // Route keys only change the key shown on the keypad and leave the text input
                // untouched.
                searchText = key.data
            } else {
                // The current input is fetched at press time, so each edit builds on the caller's
                // latest text rather than on a value captured at composition.
                val newInput = provideCurrentUserInput().applyKeyInput(key)
                requestUpdateUserInput(newInput, key.action)
            }
        },
        requestUpdateQuickActionY
    )
}

@Composable
private fun RouteSearchContent(
    keyboardStatus: KeyboardState,
    keyboardHeight: Int,
    keypadKey: String,
    showCitySelect: Boolean,
    quickActionY: Float?,
    onCitySelectClicked: () -> Unit,
    onSwitchKeyboardClicked: () -> Unit,
    onKey: (Key) -> Unit,
    requestUpdateQuickActionY: (Float) -> Unit
) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
    ) {
        //show/hide keyboard
        when (keyboardStatus) {
            is KeyboardState.BusKeyboard -> {
                // The system keyboard is hidden for any BusKeyboard state, whether the keypad is
                // displayed or not.
                LocalSoftwareKeyboardController.current?.hide()

                if (keyboardStatus.display) {
                    // Puts the quick-action row just above the keypad: maxHeight 800.dp with
                    // keyboardHeight 48 gives 800 - 232 - 48 = 520.dp, reported in pixels;
                    // keyboardHeight is taken as dp and also sets the row's height.
                    val busKeypadViewHeightDp = maxHeight - BusKeypadHeight - keyboardHeight.dp
                    // Reported during composition, so it runs again each time this branch
                    // recomposes.
                    requestUpdateQuickActionY(
                        with(LocalDensity.current) {
                            busKeypadViewHeightDp.toPx()
                        }
                    )
                } else {
                    // With the keypad hidden, the row's target is maxHeight, the bottom edge of
                    // the box.
                    requestUpdateQuickActionY(
                        with(LocalDensity.current) { maxHeight.toPx() }
                    )
                }
            }

            is KeyboardState.DeviceKeyboard -> {
                val keyboardController = LocalSoftwareKeyboardController.current

                // DeviceKeyboard states only toggle the system keyboard; no new quick-action Y is
                // reported from this branch.
                if (keyboardStatus.display) {
                    keyboardController?.show()
                } else {
                    keyboardController?.hide()
                }
            }
        }

        //quick action
        quickActionY?.let { quickActionY ->
            val quickActionTranslationY by animateFloatAsState(
                targetValue = quickActionY,
                animationSpec = tween(200), label = "quick action Y",
                finishedListener = null,
            )
            // The row is aligned to the top end and then offset by the animated Y, so that Y is
            // measured from the top of the box.
            ShowSearchQuickAction(
                modifier = Modifier
                    .height(keyboardHeight.dp)
                    .align(Alignment.TopEnd)
                    .graphicsLayer {
                        translationY = quickActionTranslationY
                    },
                showCitySelect = showCitySelect,
                keyboardStatus = keyboardStatus,
                onCitySelectClicked = onCitySelectClicked,
                onSwitchKeyboardClicked = onSwitchKeyboardClicked
            )
        }

        //keypad
        val keyboardViewHeight = when (keyboardStatus) {
            is KeyboardState.BusKeyboard ->
                if (keyboardStatus.display) {
                    // Shown keypad sits with its top BusKeypadHeight above the bottom; every other
                    // case moves it to maxHeight, the bottom edge of the box.
                    maxHeight - BusKeypadHeight
                } else {
                    maxHeight
                }

            is KeyboardState.DeviceKeyboard -> {
                maxHeight
            }
        }

        // Uses the same 200 ms tween as the quick-action row so both slide together.
        val keyboardTranslationY by animateFloatAsState(
            targetValue = with(LocalDensity.current) { keyboardViewHeight.toPx() },
            animationSpec = tween(200), label = "busKeypad Y",
            finishedListener = null,
        )

        // The keypad stays composed in every state; showing and hiding are done only by
        // translating it.
        ComposeRouteSearchKeyboardView(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    translationY = keyboardTranslationY
                }
                .testTag("route_search_bus_keyboard"),
            currentKey = keypadKey,
            onKeyClick = { key -> onKey(key) }
        )
    }
}

@Composable
private fun ShowSearchQuickAction(
    modifier: Modifier,
    showCitySelect: Boolean,
    keyboardStatus: KeyboardState?,
    onCitySelectClicked: () -> Unit,
    onSwitchKeyboardClicked: () -> Unit
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        val context = LocalContext.current
        if (showCitySelect) {
            // The painter wraps whatever drawable ContextCompat returns for the city icon.
            val cityDrawable = rememberDrawablePainter(
                ContextCompat.getDrawable(
                    context,
                    app.res.DrawableIds.citySelect
                )
            )

            Image(
                painter = cityDrawable,
                contentDescription = null,
                Modifier.clickable {
                    onCitySelectClicked()
                },
            )
        }

        // This spacer is added whether or not the city button is shown.
        Spacer(Modifier.width(16.dp))

        // A null state falls back to the device-keyboard icon, the same as DeviceKeyboard.
        val switchDrawable = when (keyboardStatus) {
            is KeyboardState.BusKeyboard -> {
                app.res.DrawableIds.keyboardSwitchBus
            }

            is KeyboardState.DeviceKeyboard, null -> {
                app.res.DrawableIds.keyboardSwitchDevice
            }
        }
        Image(
            painter = rememberDrawablePainter(
                ContextCompat.getDrawable(
                    context,
                    switchDrawable
                )
            ),
            contentDescription = null,
            Modifier
                .clickable {
                    onSwitchKeyboardClicked()
                }
                .testTag("route_search_bus_keyboard_switch")
        )

        Spacer(Modifier.width(8.dp))
    }
}
