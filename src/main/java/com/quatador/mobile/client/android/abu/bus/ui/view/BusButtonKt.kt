/*
 * Renders the app's pill-shaped buttons in Compose, choosing a Material filled, outlined or text
 * button from the sealed ButtonType held in a ButtonSpec. BusButton first resolves colors through
 * parseButtonColor. It then gives the ButtonSize height and spacing to the Material button and
 * hands the label to ButtonContentWithLoading or ButtonContentText. Theme colors are read from
 * BusTheme.localBusColors, so these functions must run inside a composition that provides them.
 * Only the primary branch forwards a loading state, which places a small loader before or after
 * the label.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.bus.theme.BusTheme
import app.bus.ui.BusMangoLoader
import app.extensions.toSp
import bus.ui.view.LoadingState

/**
 * Draws one button from spec, calling onClick on tap; enabled comes from spec and drives both
 * Material's click handling and the color pair shown.
 */
@Composable
fun BusButton(
    modifier: Modifier = Modifier,
    text: String,
    spec: ButtonSpec = ButtonSpec(
        buttonType = ButtonType.Primary(), size = ButtonSize.CompactSize, enabled = true
    ),
    onClick: () -> Unit = {}
) {
    val buttonType = spec.buttonType
    val buttonSize = spec.size
    val enabled = spec.enabled

    val buttonColors = parseButtonColor(buttonType)
    // CornerSize(100) is a percentage, so Compose clamps each corner to half the shorter side,
    // giving fully rounded ends at any button height.
    val customShape = MaterialTheme.shapes.small.copy(CornerSize(100))

    when (buttonType) {
        is ButtonType.Primary -> {
            // The caller's modifier comes before the size height, so a height the caller already
            // set on modifier is the one that takes effect.
            Button(
                onClick = { onClick() },
                modifier = modifier.height(buttonSize.height),
                enabled = enabled,
                shape = customShape,
                colors = buttonColors,
                contentPadding = PaddingValues(horizontal = buttonSize.spacing)
            ) {
                // The loader color is read from the same ButtonColors the Button uses, so it
                // follows the text color in both enabled and disabled states.
                ButtonContentWithLoading(
                    text = text,
                    buttonSize = buttonSize,
                    color = buttonColors.contentColor(enabled = enabled).value,
                    loadingState = buttonType.loadingState
                )
            }
        }
        is ButtonType.Secondary -> {
            // The border is chosen here because outlinedButtonColors holds no border color; the
            // 2.dp stroke switches between the active and disabled theme colors.
            val borderColor = if (enabled) {
                BusTheme.localBusColors.current.secondary_button_1_border_active
            } else {
                BusTheme.localBusColors.current.secondary_button_1_border_disabled
            }
            OutlinedButton(
                modifier = modifier.height(buttonSize.height),
                onClick = { onClick() },
                enabled = enabled,
                shape = customShape,
                border = BorderStroke(2.dp, borderColor),
                colors = buttonColors,
                contentPadding = PaddingValues(horizontal = buttonSize.spacing)
            ) {
                ButtonContentText(
                    text = text,
                    buttonSize = buttonSize
                )
            }
        }
        is ButtonType.Tertiary -> {
            TextButton(
                modifier = modifier.height(buttonSize.height),
                onClick = onClick,
                enabled = enabled,
                shape = customShape,
                colors = buttonColors,
                contentPadding = PaddingValues(horizontal = buttonSize.spacing)
            ) {
                // No loadingState is passed, so the text button always shows its label alone.
                ButtonContentWithLoading(
                    text = text,
                    buttonSize = buttonSize,
                    color = buttonColors.contentColor(enabled = enabled).value,
                )
            }
        }
    }
}

@Composable
private fun ButtonContentText(
    text: String,
    buttonSize: ButtonSize
) {
    // Font size and line height are converted with toSp from buttonSize.horizontalPadding and
    // buttonSize.cornerRadius; maxLines = 1 keeps the label on a single line inside the fixed
    // button height.
    val fontSize = buttonSize.horizontalPadding.toSp()
    val lineHeight = buttonSize.cornerRadius.toSp()
    Text(
        modifier = Modifier,
        text = text,
        fontSize = fontSize,
        fontWeight = buttonSize.fontWeight,
        textAlign = TextAlign.Center,
        lineHeight = lineHeight,
        maxLines = 1
    )
}

/**
 * When loadingState is set, the label goes in a Row: LoadingStart puts the loader left of the text
 * and LoadingEnd puts it right, each with a 4.dp gap. Any other non-null state shows only the text
 * inside the Row, and null skips the Row entirely.
 */
@Composable
private fun ButtonContentWithLoading(
    text: String,
    buttonSize: ButtonSize,
    color: Color,
    loadingState: LoadingState? = null
) {
    if (loadingState != null) {
        Row(
            modifier = Modifier.wrapContentSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (loadingState == LoadingState.LoadingStart) {
                Loading(color = color)
                Spacer(
                    modifier = Modifier.width(
                        4.dp
                    )
                )
            }
            ButtonContentText(
                text = text,
                buttonSize = buttonSize,
            )
            if (loadingState == LoadingState.LoadingEnd) {
                Spacer(
                    modifier = Modifier.width(
                        4.dp
                    )
                )
                Loading(color = color)
            }
        }
    } else {
        ButtonContentText(
            text = text,
            buttonSize = buttonSize,
        )
    }
}

/**
 * Draws an 18 by 18 dp BusMangoLoader; the default color is the active primary text color and
 * applies only when a caller passes none.
 */
@Composable
private fun Loading(
    color: Color = BusTheme.localBusColors.current.primary_button_text_active
) {
    BusMangoLoader(
        modifier = Modifier
            .wrapContentSize()
            .height(18.dp)
            .width(18.dp),
        color = color
    )
}

/**
 * Maps each ButtonType to Material colors from the theme. Secondary uses outlinedButtonColors and
 * leaves its background at that function's default. Tertiary uses buttonColors with transparent
 * backgrounds so only the text shows, and it shares the secondary text colors.
 */
@Composable
private fun parseButtonColor(buttonType: ButtonType): ButtonColors {
    return when (buttonType) {
        is ButtonType.Primary -> {
            ButtonDefaults.buttonColors(
                backgroundColor = BusTheme.localBusColors.current.primary_button_bg_active,
                contentColor = BusTheme.localBusColors.current.primary_button_text_active,
                disabledBackgroundColor = BusTheme.localBusColors.current.primary_button_bg_disabled,
                disabledContentColor = BusTheme.localBusColors.current.primary_button_text_disabled
            )
        }
        is ButtonType.Secondary -> {
            ButtonDefaults.outlinedButtonColors(
                contentColor = BusTheme.localBusColors.current.secondary_button_1_text_active,
                disabledContentColor = BusTheme.localBusColors.current.secondary_button_1_text_disabled
            )
        }
        is ButtonType.Tertiary -> {
            ButtonDefaults.buttonColors(
                backgroundColor = Color.Transparent,
                contentColor = BusTheme.localBusColors.current.secondary_button_1_text_active,
                disabledBackgroundColor = Color.Transparent,
                disabledContentColor = BusTheme.localBusColors.current.secondary_button_1_text_disabled
            )
        }
    }
}
