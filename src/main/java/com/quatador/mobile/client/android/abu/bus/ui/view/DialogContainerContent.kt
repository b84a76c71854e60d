/*
 * Builds a dialog body from two caller slots plus a button bar, and holds the remembered state the
 * three share: a confirmed flag, a selected value and two focus flags. The content slot reads the
 * confirmed flag, while dialogContent gets onConfirmed and setters that write those same states.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * Generic content container for dialogs.
 * Handles state management and renders both content and button bar.
 */
@Composable
internal fun ColumnScope.DialogContainerContent(
    content: @Composable ColumnScope.(isConfirmed: Boolean) -> Unit,
    dialogContent: @Composable ColumnScope.(
        confirmCallback: (Any?) -> Unit,
        setConfirmed: (Boolean) -> Unit,
        setFocused: (Boolean, Boolean) -> Unit,
        setValue: (Any?) -> Unit,
    ) -> Unit,
    onConfirmed: (Any?) -> Unit,
    title: String,
    label: String,
    initialFlag: Boolean,
    value: Any?,
) {
    // Remembered without a key, so initialFlag is read only on first composition.
    val isConfirmed = remember { mutableStateOf(initialFlag) }
    content(isConfirmed.value)
    val selected = remember { mutableStateOf<Any?>(null) }
    val isButtonRequestFocused = remember { mutableStateOf(true) }
    val isScrollDownRequestFocused = remember { mutableStateOf(false) }
    dialogContent(
        onConfirmed,
        remember { ToggleStateSetter(isConfirmed) },
        remember { DualFlagSetter(isButtonRequestFocused, isScrollDownRequestFocused) },
        remember { ValueStateSetter(selected) },
    )
    // Rebuilt when onConfirmed changes; confirm sends the selected value, while abort sends back
    // the original value.
    val confirm = remember(onConfirmed) {
        ConfirmAction(onConfirmed, isButtonRequestFocused, isScrollDownRequestFocused, selected)
    }
    // Focus flags go in as plain values, so writes by ConfirmAction or setFocused recompose the
    // bar.
    showButtonBar(
        title = title,
        confirm = confirm,
        label = label,
        abort = CallbackInvoker(onConfirmed, value),
        showScrollDown = isScrollDownRequestFocused.value,
        buttonRequestFocus = isButtonRequestFocused.value,
    )
}
