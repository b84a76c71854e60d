package com.quatador.mobile.client.android.abu.bus.browser

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager
import com.quatador.mobile.client.android.abu.bus.ui.view.BusWebView
import app.extensions.launchSafely
import app.extensions.loadUrl
import app.extensions.skipInitialValue
import app.intent.UrlOverrideMode
import bus.ui.view.ThemedRefreshLayout

/**
 * A [BrowserFragment] to load in web content into a [Fragment].
 */
class BrowserFragment : Fragment() {
    // A reference to the BusWebView
    private lateinit var webView: BusWebView
    private lateinit var swipeContainer: ThemedRefreshLayout
    private var url = ""
    private var extraHeaders: HashMap<String, String>? = null
    private var navigationListener: BusWebViewClient.BrowserUrlHandler? = null

    @SuppressLint("SetJavaScriptEnabled")
    private fun initAndLoadUrl() {
        // Fill the refresh layout, which holds only this view.
        webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        webView.settings.javaScriptEnabled = true
        val listener = navigationListener
        // The URL check runs before anything loads. A Redirect result finishes the host activity
        // and returns, so the page is never requested. Every other mode falls through and loads
        // the URL.
        if (listener != null && listener.isUrlCheckEnabled()) {
            val mode = listener.resolveUrl(url)
            val activity = activity
            if (activity != null && mode == UrlOverrideMode.Redirect) {
                activity.finish()
                return
            }
        }

        // The coroutine is tied to the view lifecycle, so it is cancelled if the view is destroyed
        // before the WebView is ready.
        viewLifecycleOwner.lifecycleScope.launchSafely {
            webView.awaitReady()
            webView.loadUrl(url, extraHeaders)
        }
    }

    private fun onLogin() {
        viewLifecycleOwner.lifecycleScope.launchSafely {
            webView.awaitReady()
            webView.reload()
        }
    }

    private fun onLogout() {
        viewLifecycleOwner.lifecycleScope.launchSafely {
            webView.awaitReady()
            webView.reload()
        }
    }

    // On pull down refresh we should refresh the pages content
    private fun refreshPage() {
        // The spinner is cleared again in onPageFinished.
        setRefreshing(true)
        webView.reload()
    }

    /**
     * @return True if [BusWebView] could navigate back, false otherwise
     */
    fun handleBackPressed(): Boolean {
        // Returns false when there is no WebView history, so the caller can handle back itself.
        return if (webView.canGoBack()) {
            webView.goBack()
            true
        } else false
    }

    /**
     * Sets the loading spinner
     * @param refreshing True if the spinner is on, false for off
     */
    fun setRefreshing(refreshing: Boolean) {
        swipeContainer.isRefreshing = refreshing
    }

    /*
     * Lifecycle Methods for the Fragment
     */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates keeps its arguments, and its host is the handler.
        url = requireArguments().getString(ARG_URL).orEmpty()
        extraHeaders = requireArguments().getSerializable(ARG_HEADERS) as HashMap<String, String>?
        if (navigationListener == null) navigationListener = activity as? BusWebViewClient.BrowserUrlHandler
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val activity = requireActivity()
        // The WebView and the refresh layout exist only from here until onDestroyView. Calling
        // setRefreshing or handleBackPressed before this fails on the uninitialized lateinit
        // fields.
        webView = BusWebView(activity)
        val swipeContainer = ThemedRefreshLayout(activity).apply {
            addView(webView)
            setOnRefreshListener { refreshPage() }
        }
        this.swipeContainer = swipeContainer
        return swipeContainer
    }

    override fun onDestroyView() {
        super.onDestroyView()

        webView.destroy()
    }

    override fun onPause() {
        super.onPause()

        webView.onPause()
    }

    override fun onResume() {
        super.onResume()

        webView.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        webView.webViewClient = object : BusWebViewClient(object : BusWebViewClient.WebViewClientEventListener {
            override fun onRecreateRequested() {
                val activity = activity
                // The isFinishing check keeps repeated recreate requests from finishing the
                // activity twice.
                if (activity != null && !activity.isFinishing) {
                    activity.finish()
                }
            }
        }) {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                setRefreshing(false)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request or URL is passed to the handler as an empty string.
                val requestUrl = request?.url?.toString() ?: ""
                val listener = navigationListener
                if (listener == null) {
                    // Without a handler, the base client decides.
                    return super.shouldOverrideUrlLoading(view, request)
                }
                val mode = listener.resolveUrl(requestUrl)
                // Returning true stops the WebView from loading the URL. Only Override and
                // Redirect do this, and every other mode lets the page load.
                return mode == UrlOverrideMode.Override || mode == UrlOverrideMode.Redirect
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // Null and empty titles are not forwarded.
                if (title != null && title.isNotEmpty()) {
                    navigationListener?.onTitleReceived(title)
                }
            }
        }

        // skipInitialValue keeps the state that is current when observing starts from triggering a
        // reload. Any event other than Logout is handled as a login.
        activity?.let {
            PhoenixAccountManager.getInstance(it)
                .accountStateLiveData
                .skipInitialValue()
                .observe(viewLifecycleOwner) { event ->
                    when (event) {
                        is PhoenixAccountManager.AccountEvent.Logout -> onLogout()
                        else -> onLogin()
                    }
                }
        }
        // Runs after both clients are set, so the first load already goes through them.
        initAndLoadUrl()
    }

    companion object {
        private const val ARG_URL = "url"
        private const val ARG_HEADERS = "extra_headers"

        /**
         * Create a [BrowserFragment] with a url and optional headers when loading the [url]
         * @param url The url for the [BrowserFragment] to load
         * @param extraHeaders the headers the [BrowserFragment] should add when the loading the [url]
         * @param navigationListener handler consulted for url loading and page titles
         * @return an instance of [BrowserFragment]
         */
        fun newInstance(
            url: String,
            extraHeaders: HashMap<String, String>?,
            navigationListener: BusWebViewClient.BrowserUrlHandler?,
        ): BrowserFragment {
            return BrowserFragment().apply {
                arguments = bundleOf(ARG_URL to url, ARG_HEADERS to extraHeaders)
                this.navigationListener = navigationListener
            }
        }
    }
}
