/*
 * Shows text through ScrollableText, passing the caller's scroll state so the caller can read or
 * drive the scroll position.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable

/**
 * Scrollable text content for dialogs.
 */
@Composable
internal fun ScrollableTextContent(
    text: String,
    scrollState: ScrollState,
) {
    ScrollableText(
        text = text,
        scrollState = scrollState,
    )
}
