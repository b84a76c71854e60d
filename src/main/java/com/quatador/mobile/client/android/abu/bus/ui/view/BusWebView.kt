package com.quatador.mobile.client.android.abu.bus.ui.view

import android.content.Context
import android.webkit.WebView
import androidx.core.view.doOnAttach
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The in-app browser's WebView.
 */
class BusWebView(context: Context) : WebView(context) {

    /**
     * Returns once the view is attached to a window, at once if it already is.
     */
    suspend fun awaitReady() = suspendCancellableCoroutine { continuation ->
        doOnAttach { continuation.resume(Unit) }
    }
}
