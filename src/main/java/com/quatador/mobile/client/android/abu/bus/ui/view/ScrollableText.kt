package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Text that scrolls vertically with [scrollState] when it is taller than its space.
 */
@Composable
internal fun ScrollableText(
    text: String,
    scrollState: ScrollState,
) {
    Text(
        text = text,
        modifier = Modifier.verticalScroll(scrollState),
    )
}
