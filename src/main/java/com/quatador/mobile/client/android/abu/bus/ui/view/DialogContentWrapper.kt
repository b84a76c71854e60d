/*
 * Runs the given content in the caller's ColumnScope with nothing added around it, so its children
 * lay out in that column.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Wrapper that provides dialog content slot.
 */
@Composable
internal fun ColumnScope.DialogContentWrapper(
    content: @Composable ColumnScope.() -> Unit,
) {
    this.content()
}
