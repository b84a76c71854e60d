/*
 * Reacts to WebView navigation and renderer loss. A killed renderer's view is detached and
 * destroyed, and the listener is asked to recreate; a crashed renderer is only logged.
 */
package com.quatador.mobile.client.android.abu.bus.browser

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.os.Build
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.yahoo.mobile.client.share.logging.Log
import app.intent.UrlOverrideMode

open class BusWebViewClient(private val webViewClientEventListener: WebViewClientEventListener) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Sends the request to the string overload, whose base behaviour returns false, so the
        // WebView loads the url itself.
        return shouldOverrideUrlLoading(view, request?.url.toString())
    }

    /**
     * Called once a killed renderer's view has been destroyed, so the host can rebuild its screen.
     */
    interface WebViewClientEventListener {
        fun onRecreateRequested()
    }

    interface BrowserUrlHandler {
        fun resolveUrl(url: String): UrlOverrideMode
        fun onTitleReceived(title: String)
        fun isUrlCheckEnabled(): Boolean
    }

    @TargetApi(Build.VERSION_CODES.O)
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail): Boolean {
        return if (!detail.didCrash()) {
            // Renderer was killed because the system ran out of memory.
            Log.error(
                "BusWebViewClient",
                "System killed the WebView rendering " +
                    "process to reclaim memory. Recreating..."
            )

            // Detaches the view from its parent before destroying it.
            if (view != null) {
                val parent = view.parent
                if (parent is ViewGroup) {
                    parent.removeView(view)
                }
                view.destroy()
            }

            // Notify to recreate
            webViewClientEventListener.onRecreateRequested()

            // Returning true tells the platform the loss was handled, so the app process keeps
            // running.
            true
        } else {
            // Renderer crashed because of an internal error, such as a memory
            // access violation.
            Log.error("BusWebViewClient", "The WebView rendering process crashed!")

            // Returning false lets the platform end the app process after the crash.
            false
        }
    }

    companion object
}
