/*
 * Renders a pill-shaped, single-line search field with a leading icon, a hint shown while the text
 * is empty, a clear icon shown while it is not, and an optional trailing icon. BusSearchBarCompose
 * draws everything from a caller-owned TextFieldValue and reports edits, IME search, icon clicks
 * and presses through optional callbacks. BusSearchBarWithIconRes turns a drawable resource id
 * into a Drawable and delegates. BusSearchBarWithText keeps selection and composition in local
 * state so callers can work with a plain String, and forwards upward only edits that change the
 * text.
 */
package app.ui.core

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.bus.theme.BusTheme
import app.res.DrawableIds
import com.google.accompanist.drawablepainter.rememberDrawablePainter

/**
 * The field is controlled: it shows only the input passed in, so typing has no visible effect
 * unless the caller feeds the value from onTextChange back in.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun BusSearchBarCompose(
    modifier: Modifier = Modifier,
    hint: String?,
    input: TextFieldValue,
    requestFocus: Boolean = true,
    onTextChange: ((TextFieldValue) -> Unit)? = null,
    onImeSearch: ((TextFieldValue) -> Unit)? = null,
    drawable: Drawable?,
    onClearClick: (() -> Unit)? = null,
    onExtraIconClick: (() -> Unit)? = null,
    onPressed: (() -> Unit)? = null
) {
    // Remembered so that the instance attached through the focusRequester modifier below stays the
    // same across recompositions.
    val focusRequester = remember { FocusRequester() }
    // Read once per composition, it decides whether the hint is shown, whether the clear icon is
    // shown and which text color the decoration uses.
    val isInputTextEmpty = input.text.isEmpty()
    // Keyed on requestFocus, so it runs on first composition and again whenever the flag changes;
    // a false value does not clear focus.
    LaunchedEffect(requestFocus) {
        if (requestFocus) {
            focusRequester.requestFocus()
        }
    }

    // Shared with BasicTextField, so touches on the field show up here as press interactions.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // The effect key never changes, so it launches once when a press starts and is dropped when
    // the press ends; onPressed therefore fires once per press.
    if (isPressed) {
        LaunchedEffect(interactionSource) {
            onPressed?.invoke()
        }
    }
    Box(modifier = modifier
        .fillMaxWidth()
        .wrapContentHeight(), contentAlignment = Alignment.TopStart) {
        // A corner size far larger than the bar's height fully rounds both ends.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            shape = RoundedCornerShape(CornerSize(360.dp)),
            color = Color(0xFFFFFFFF)
        ) {
            // Starts from the theme's body style and overrides color, size and weight for the
            // typed text.
            val textStyle = BusTheme.localTextStyles.current.body.copy(
                color = Color(4280690730),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                platformStyle = PlatformTextStyle(includeFontPadding = true),
                lineHeightStyle = LineHeightStyle.Default
            )

            // Differs from textStyle only in color, so the hint lines up exactly with typed text.
            val hintTextStyle = textStyle.copy(color = Color(4288125863))
            // onSearch passes the input of the last composition, not an edit the caller has not
            // yet passed back.
            BasicTextField(value = input,
                onValueChange = {
                    onTextChange?.invoke(it)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .focusRequester(focusRequester),
                textStyle = textStyle,
                keyboardOptions = KeyboardOptions.Default.copy(
                    imeAction = ImeAction.Search
                ),
                keyboardActions = KeyboardActions(
                    onSearch = {
                        onImeSearch?.invoke(input)
                    }
                ),
                singleLine = true,
                interactionSource = interactionSource,
                decorationBox = { innerTextField ->
                    Row(
                        modifier = Modifier.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Spacer(Modifier.width(16.dp))
                        Icon(
                            painterResource(DrawableIds.searchBarLeadingIcon),
                            tint = Color.Unspecified,
                            contentDescription = null
                        )
                        Spacer(Modifier.width(8.dp))
                        Box(modifier = Modifier.weight(1f, true)) {
                            // The hint is placed in the same Box before the decoration box, so the
                            // text field draws on top of it.
                            if (isInputTextEmpty) {
                                Text(
                                    text = hint ?: "",
                                    style = hintTextStyle
                                )
                            }
                            // No label or placeholder is passed, since the hint comes from the
                            // Text above, and the empty contentPadding keeps the inner field flush
                            // with it. textColor switches between the same two values used by
                            // textStyle and hintTextStyle.
                            TextFieldDefaults.TextFieldDecorationBox(
                                value = input.text,
                                innerTextField = innerTextField,
                                enabled = true,
                                singleLine = true,
                                visualTransformation = VisualTransformation.None,
                                interactionSource = remember { MutableInteractionSource() },
                                colors = TextFieldDefaults.textFieldColors(
                                    backgroundColor = Color.Transparent,
                                    textColor = if (!isInputTextEmpty) {
                                        Color(4280690730)
                                    } else {
                                        Color(4288125863)
                                    },
                                    cursorColor = Color(4280690730)
                                ),
                                contentPadding = PaddingValues()
                            )
                        }
                        // Holds the trailing icons to the right of the weighted text area.
                        Row(verticalAlignment = Alignment.Top) {
                            // The clear icon only reports the click; emptying the text is left to
                            // the caller through input.
                            if (!isInputTextEmpty) {
                                Icon(
                                    painter = painterResource(DrawableIds.searchBarClearIcon),
                                    contentDescription = null,
                                    tint = Color.Unspecified,
                                    modifier = Modifier
                                        .clickable {
                                            onClearClick?.invoke()
                                        }
                                )

                                Spacer(Modifier.width(8.dp))
                            }

                            // Shown only when a drawable is given. It is tinted with the theme
                            // icon color, while the other icons keep their own colors through
                            // Color.Unspecified, and its test tag lets UI tests find it.
                            drawable?.let {
                                Icon(
                                    painter = rememberDrawablePainter(it),
                                    contentDescription = null,
                                    tint = BusTheme.localBusColors.current.icon_primary,
                                    modifier = Modifier
                                        .clickable {
                                            onExtraIconClick?.invoke()
                                        }
                                        .testTag("search_bar_extra_icon")
                                )
                            }
                        }
                        // Right-hand padding, matching the 16dp on the left only in part.
                        Spacer(Modifier.width(8.dp))
                    }
                }
            )
        }
    }
}

/**
 * Takes a resource id instead of a Drawable; a null iconRes means no trailing icon.
 */
@Composable
fun BusSearchBarWithIconRes(
    modifier: Modifier = Modifier,
    hint: String?,
    input: TextFieldValue,
    requestFocus: Boolean = true,
    onTextChange: ((TextFieldValue) -> Unit)? = null,
    onImeSearch: ((TextFieldValue) -> Unit)? = null,
    @DrawableRes iconRes: Int?,
    onClearClick: (() -> Unit)? = null,
    onExtraIconClick: (() -> Unit)? = null,
    onPressed: (() -> Unit)? = null
) {
    // Resolved with the current context on every composition, not remembered.
    val drawable = iconRes?.let {
        ContextCompat.getDrawable(LocalContext.current, it)
    }
    BusSearchBarCompose(
        hint = hint,
        input = input,
        requestFocus = requestFocus,
        onTextChange = onTextChange,
        onImeSearch = onImeSearch,
        drawable = drawable,
        onClearClick = onClearClick,
        onExtraIconClick = onExtraIconClick,
        modifier = modifier,
        onPressed = onPressed
    )
}

/**
 * Takes a String, and reports a String in onTextChange only when the text itself changes.
 */
@Composable
fun BusSearchBarWithText(
    modifier: Modifier = Modifier,
    hint: String?,
    input: String,
    requestFocus: Boolean = true,
    onTextChange: ((String) -> Unit)? = null,
    onImeSearch: ((String) -> Unit)? = null,
    @DrawableRes iconRes: Int? = null,
    onClearClick: (() -> Unit)? = null,
    onExtraIconClick: (() -> Unit)? = null,
    onPressed: (() -> Unit)? = null
) {
    // Remembered without a key so that the cursor, selection and IME composition survive changes
    // to input.
    var inputTextFieldValue by remember { mutableStateOf(TextFieldValue(input)) }
    // Combines the caller's text with the local selection and composition. TextFieldValue clamps
    // both ranges to the new text length, so local "abc" with the cursor at 3 and input "" gives a
    // cursor at 0.
    val inputTextFieldValue1 = inputTextFieldValue.copy(
        text = input
    )
    // Adopt the external text only when selection or composition went out of sync
    SideEffect {
        // Runs after each composition. The check catches ranges that were clamped, as in the
        // example above; after the write, the next comparison matches, so recomposition settles.
        if (inputTextFieldValue1.selection != inputTextFieldValue.selection ||
            inputTextFieldValue1.composition != inputTextFieldValue.composition
        ) {
            inputTextFieldValue = inputTextFieldValue1
        }
    }
    // Keyed on input, so it resets to the caller's text whenever that changes. Each edit is
    // compared against it to tell text changes from cursor-only changes.
    var inputText by remember(input) { mutableStateOf(input) }
    // Resolved the same way as in BusSearchBarWithIconRes.
    val drawable = iconRes?.let { ContextCompat.getDrawable(LocalContext.current, it) }
    BusSearchBarCompose(
        input = inputTextFieldValue1,
        requestFocus = requestFocus,
        hint = hint,
        onTextChange = {
            inputTextFieldValue = it
            val textChanged = inputText != it.text
            inputText = it.text
            if (textChanged) {
                // Moving the cursor within "bus" yields a value whose text is still "bus", so
                // textChanged is false and only local state updates; typing "t" gives "bust",
                // which differs from inputText and is reported.
                onTextChange?.invoke(inputTextFieldValue.text)
            }
        },
        onImeSearch = { onImeSearch?.invoke(it.text) },
        drawable = drawable,
        onClearClick = onClearClick,
        onExtraIconClick = onExtraIconClick,
        modifier = modifier,
        onPressed = onPressed
    )
}
