package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.bus.theme.BusTheme
import bus.ui.view.LoadingState

internal val horizontalPadding = 24.dp
internal val verticalPadding = 16.dp

/**
 * Without a title or subtitle above it, a list also keeps the top padding.
 */
internal fun getButtonPadding(title: String, subtitle: String) = PaddingValues(
    top = if (title.isEmpty() && subtitle.isEmpty()) verticalPadding else 0.dp,
    bottom = verticalPadding
)

/**
 * A dialog with a title, the caller's content and a bar of up to two buttons; an empty text hides
 * its button. The positive button hands on the value last given to updateState; the negative
 * button, back and a tap outside hand on [dismissValue]. The caller closes the dialog by leaving
 * it out of composition.
 */
@Composable
fun <T> BusDialog(
    title: String,
    positiveText: String,
    negativeText: String,
    dismissValue: Any?,
    dismissible: Boolean? = null,
    backCallback: Boolean? = null,
    message: String = "",
    titleContent: @Composable ColumnScope.(elevated: Boolean) -> Unit = { DialogTitle(title, message, it) },
    onDismiss: (T) -> Unit,
    content: @Composable ColumnScope.(
        dismiss: (T) -> Unit,
        titleElevation: (Boolean) -> Unit,
        buttonEnabler: (Boolean, Boolean) -> Unit,
        updateState: (T) -> Unit
    ) -> Unit
) {
    @Suppress("UNCHECKED_CAST")
    val onConfirmed = onDismiss as (Any?) -> Unit
    Dialog(
        onDismissRequest = { onConfirmed(dismissValue) },
        properties = DialogProperties(
            dismissOnBackPress = backCallback ?: true,
            dismissOnClickOutside = dismissible ?: true
        )
    ) {
        Surface(shape = RoundedCornerShape(16.dp), elevation = BusDialogDefaults.elevation) {
            Column {
                DialogContainerContent(
                    titleContent, content, onConfirmed, positiveText, negativeText, false, dismissValue
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.DialogTitle(title: String, message: String, elevated: Boolean) {
    if (title.isEmpty() && message.isEmpty()) return
    Surface(modifier = Modifier.fillMaxWidth(), elevation = if (elevated) 4.dp else 0.dp) {
        Column(modifier = Modifier.padding(horizontal = horizontalPadding, vertical = verticalPadding)) {
            if (title.isNotEmpty()) {
                Text(
                    text = title,
                    color = BusTheme.localBusColors.current.text_primary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            if (message.isNotEmpty()) {
                Text(
                    text = message,
                    color = BusTheme.localBusColors.current.text_secondary,
                    fontSize = 14.sp
                )
            }
        }
    }
}

/**
 * [title] and [label] are the positive and negative button texts; an empty text hides its button.
 * The positive button shows a loader while [showScrollDown] is set and is enabled by
 * [buttonRequestFocus].
 */
@Composable
internal fun ColumnScope.showButtonBar(
    title: String,
    confirm: () -> Unit,
    label: String,
    abort: () -> Unit,
    showScrollDown: Boolean,
    buttonRequestFocus: Boolean
) {
    if (title.isEmpty() && label.isEmpty()) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (label.isNotEmpty()) {
            BusButton(text = label, spec = ButtonSpec(ButtonType.Tertiary), onClick = abort)
        }
        if (title.isNotEmpty()) {
            BusButton(
                text = title,
                spec = ButtonSpec(
                    ButtonType.Primary(if (showScrollDown) LoadingState.LoadingStart else null),
                    enabled = buttonRequestFocus
                ),
                onClick = confirm
            )
        }
    }
}
