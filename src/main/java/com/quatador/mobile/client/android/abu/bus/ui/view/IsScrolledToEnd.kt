/*
 * True when the scroll position equals maxValue, with both read fresh from the scroll state on
 * each call.
 */
package com.quatador.mobile.client.android.abu.bus.ui.view

import androidx.compose.foundation.ScrollState

internal class IsScrolledToEnd(
    private val scrollState: ScrollState,
) : () -> Boolean {
    override fun invoke(): Boolean = scrollState.value == scrollState.maxValue
}
