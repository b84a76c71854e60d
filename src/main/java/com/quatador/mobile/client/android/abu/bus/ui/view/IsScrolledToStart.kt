/*
 * True when the scroll position is 0, read fresh from the scroll state on each call.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.compose.foundation.ScrollState

internal class IsScrolledToStart(
    private val scrollState: ScrollState,
) : () -> Boolean {
    override fun invoke(): Boolean = scrollState.value == 0
}
