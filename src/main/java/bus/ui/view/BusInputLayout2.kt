/*
 * A single-line Compose text input that checks each edit against a list of InputLimit rules and,
 * while focused, shows the first failing rule's message below the field in the error color.
 * BusInput keeps the text, focus flag, error flag and helper message in remembered state. Each
 * edit runs findFirstError, updates those flags and passes the text and its validity to the
 * caller. Losing focus restores the helper text and clears the error state. The look comes from
 * Material TextFieldDefaults colors, indicator line and decoration box wrapped around a
 * BasicTextField.
 */
package bus.ui.view

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.ZeroCornerSize
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.bus.theme.BusTheme
import app.res.DrawableIds
import kotlinx.collections.immutable.ImmutableList

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun BusInput(
    value: String = "",
    labelText: String,
    helperText: String,
    enabled: Boolean = true,
    uppercase: Boolean = false,
    alwaysShowHelper: Boolean = false,
    testTag: String = "",
    validators: ImmutableList<InputLimit>,
    focusRequester: FocusRequester = FocusRequester(),
    onFocusChanged: (Boolean) -> Unit = { _ -> },
    onValueChange: (String, Boolean) -> Unit,
) {
    // Seeded from value only on first composition, so later changes to the value argument do not
    // replace the text. The uppercase rule is applied here as well as on each edit.
    var text by remember { mutableStateOf(if (uppercase) value.uppercase() else value) }
    var isFocused by remember { mutableStateOf(false) }
    // true while no validator reports an error
    var isEmpty by remember { mutableStateOf(true) }
    // The message under the field: it starts as helperText, becomes a validator message or ""
    // after each edit, and is reset to helperText on blur.
    var helperText2 by remember { mutableStateOf(helperText) }
    // One source is shared by the BasicTextField, the indicator line and the decoration box, so
    // all three react to the same focus and press state.
    val interactionSource = remember { MutableInteractionSource() }
    // Captured during composition because the onValueChange lambda is not composable and cannot
    // read LocalContext, yet findFirstError needs a Context.
    val locContext = LocalContext.current

    val topColor = MaterialTheme.colors.primary
    val bottomColor = MaterialTheme.colors.secondary
    val lightColor = MaterialTheme.colors.error
    val largeFontSize = 16.sp
    val smallSize = 12.sp

    // The cursor and the focused indicator switch to the error color whenever a validator has
    // failed (isEmpty false).
    val colors = TextFieldDefaults.textFieldColors(
        backgroundColor = Color.Transparent,
        cursorColor = if (isEmpty) topColor else lightColor,
        focusedIndicatorColor = if (isEmpty) topColor else lightColor,
        unfocusedIndicatorColor = bottomColor,
        errorTrailingIconColor = lightColor,
    )
    // TextStyle.Default has an unspecified color, so this always resolves to
    // colors.textColor(enabled).
    val textColor = TextStyle.Default.color.takeOrElse {
        colors.textColor(enabled).value
    }
    val mergedTextStyle = LocalTextStyle.current.merge(
        TextStyle(
            color = textColor,
            fontSize = largeFontSize,
        )
    )

    // with(TextFieldDefaults) is needed because indicatorLine is a member extension there. isError
    // is false, so the indicator's error look comes only from the isEmpty-dependent colors above.
    val modifier = with(TextFieldDefaults) {
        Modifier
            .background(
                colors.backgroundColor(enabled).value,
                MaterialTheme.shapes.small.copy(
                    bottomEnd = ZeroCornerSize,
                    bottomStart = ZeroCornerSize
                )
            )
            .indicatorLine(
                enabled = enabled,
                isError = false,
                interactionSource = interactionSource,
                colors = colors
            )
    }
        .defaultMinSize(
            minWidth = TextFieldDefaults.MinWidth,
            minHeight = TextFieldDefaults.MinHeight
        )

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // In the onValueChange lambda, text is stored first so validators see the uppercased
        // value. For example, with validators [A, B] where A rejects "ab", helperText2 becomes A's
        // message, isEmpty becomes false and the caller receives ("ab", false).
        BasicTextField(
            value = text,
            onValueChange = {
                text = if (uppercase) it.uppercase() else it
                helperText2 = findFirstError(validators, locContext, text)
                isEmpty = helperText2.isEmpty()
                onValueChange.invoke(text, isEmpty)
            },
            modifier = modifier
                .onFocusChanged {
                    isFocused = it.hasFocus
                    // On blur the error state is cleared even if the text is still invalid. The
                    // red styling returns only after the next edit.
                    if (!isFocused) {
                        helperText2 = helperText
                        isEmpty = true
                    }
                    onFocusChanged(isFocused)
                }
                .focusRequester(focusRequester)
                .testTag(testTag),
            textStyle = mergedTextStyle,
            singleLine = true,
            enabled = enabled,
            interactionSource = interactionSource,
            cursorBrush = SolidColor(colors.cursorColor(false).value),
            decorationBox = {
                TextFieldDefaults.TextFieldDecorationBox(
                    value = text,
                    innerTextField = {
                        Column(modifier = Modifier.padding(top = 6.dp)) { it() }
                    },
                    singleLine = true,
                    enabled = enabled,
                    visualTransformation = VisualTransformation.None,
                    interactionSource = interactionSource,
                    isError = !isEmpty,
                    label = {
                        Text(
                            text = labelText,
                            color = if (isFocused) {
                                // The label takes the error color only while focused with a
                                // failing validator. When unfocused it always uses the secondary
                                // color.
                                if (isEmpty) topColor else lightColor
                            } else bottomColor,
                            fontSize = if (isFocused) smallSize else {
                                // The label stays large only when unfocused and empty; otherwise
                                // it shrinks to float above the text.
                                if (text.isEmpty()) largeFontSize else smallSize
                            }
                        )
                    },
                    trailingIcon = {
                        if (!isEmpty) {
                            // The error icon is shown only while a validator is failing.
                            Icon(
                                painter = painterResource(id = DrawableIds.errorIcon),
                                contentDescription = null,
                                modifier = Modifier.padding(top = 6.dp),
                            )
                        }
                    },
                    colors = colors,
                    contentPadding = PaddingValues(),
                )
            }
        )
        // Unfocused fields show no helper message. With alwaysShowHelper the empty Text is still
        // composed, so its padding stays in the layout.
        val currentText = if (isFocused) helperText2 else ""
        if (currentText.isNotEmpty() || alwaysShowHelper) {
            Text(
                text = currentText,
                modifier = Modifier.padding(top = 2.dp),
                color = if (isEmpty) bottomColor else lightColor,
                fontSize = smallSize,
            )
        }
    }
}

// Message of the first validator that rejects the text, or "" when all accept it.
private fun findFirstError(list: List<InputLimit>, context: Context, text: String): String {
    // return inside the inline forEach leaves findFirstError at the first rejecting validator. An
    // empty list yields "".
    list.forEach { if (!it.isValid(text)) return it.describe(context) }
    return ""
}
