/*
 * Bottom sheet that shows a station name above a web page, both passed as arguments by
 * newInstance. When the dialog shows, the sheet peeks at half the screen height with dragging off
 * and the loader centred in that half. The page loads without cache or JavaScript, and its content
 * stays invisible until onPageCommitVisible reveals it, turns dragging back on and stretches a
 * short page's container to the peek height. Links tapped in the page go to an external view
 * intent instead of loading in the sheet.
 */
package com.quatador.mobile.client.android.abu.bus.metro

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import app.delegates.StringBundleDelegate

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import material.Ids
import res.R

class StationWebSheet : BottomSheetDialogFragment() {

    private lateinit var titleTextView: TextView
    private lateinit var contentContainer: View
    private lateinit var loader: View
    private lateinit var webView: WebView
    private lateinit var container: View

    /**
     * Bundle extension properties stored under these keys; newInstance writes them and
     * onViewCreated reads them back.
     */
    private var Bundle.url: String by StringBundleDelegate("bundle_key_url")
    private var Bundle.stationName: String by StringBundleDelegate("bundle_key_station_name")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener {
            val behavior = findBehavior(dialog)
            if (behavior != null) {
                val displayMetrics = requireActivity().resources.displayMetrics
                // Example: a 2400 px tall screen gives a 1200 px peek, and a 120 px loader is
                // moved down (1200 - 120) / 2 = 540 px.
                val halfHeight = displayMetrics.heightPixels / 2
                behavior.setPeekHeight(halfHeight)
                behavior.setDraggable(false)
                loader.translationY = (halfHeight - loader.height) / 2f
            }
        }
        return dialog
    }

    /**
     * Returns null when the dialog has no sheet view or when BottomSheetBehavior.from throws
     * because the view has no such behavior, so callers skip sheet setup.
     */
    private fun findBehavior(dialog: Dialog?): BottomSheetBehavior<View>? {
        val bottomSheet = dialog?.findViewById<View>(Ids.bottomSheet)
        return if (bottomSheet != null) {
            try {
                BottomSheetBehavior.from(bottomSheet)
            } catch (e: Exception) {
                null
            }
        } else null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.layout_station_web_sheet, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        container = view.findViewById(R.id.container)
        webView = view.findViewById(R.id.web_view)
        contentContainer = view.findViewById(R.id.content_container)
        loader = view.findViewById(R.id.mango_loader)
        titleTextView = view.findViewById(R.id.text_view_title)
        titleTextView.text = arguments?.stationName
        contentContainer.visibility = View.INVISIBLE
        loader.visibility = View.VISIBLE
        val url = arguments?.url ?: ""
        webView.isVerticalScrollBarEnabled = false
        with(webView.settings) {
            cacheMode = WebSettings.LOAD_NO_CACHE
            javaScriptEnabled = false
        }
        webView.loadUrl(url)
        webView.webViewClient = object : WebViewClient() {
            // Returning true keeps the WebView from navigating itself; if no app handles the
            // intent, the exception is swallowed and the tap does nothing.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val mIntent = Intent(Intent.ACTION_VIEW, request.url)
                try {
                    startActivity(mIntent)
                } catch (ignore: Exception) {
                }

                return true
            }

            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                try {
                    activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (ignore: Exception) {
                }
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageCommitVisible(view: WebView, url: String?) {
                super.onPageCommitVisible(view, url)
                loader.visibility = View.GONE
                contentContainer.visibility = View.VISIBLE
                // Zero measure specs mean UNSPECIFIED, so this gives the content's natural height
                // before it is compared with the peek height.
                contentContainer.measure(0, 0)
                val behavior = dialog?.let { findBehavior(it) }
                behavior?.apply {
                    setDraggable(true)
                    val expectedHeight = contentContainer.measuredHeight + titleTextView.measuredHeight
                    // Example: a 1200 px peek with 700 px of content and a 100 px title gives 800
                    // px, so the container is raised to 1200 px and the sheet keeps its peek size;
                    // taller content is left as it is.
                    if (expectedHeight < peekHeight) {
                        val lp = container.layoutParams
                        lp.height = peekHeight
                        container.layoutParams = lp
                    }
                }
            }
        }
    }

    companion object {
        fun newInstance(url: String, stationName: String): StationWebSheet {
            return StationWebSheet().apply {
                val bundle = Bundle()
                bundle.url = url
                bundle.stationName = stationName
                arguments = bundle
            }
        }
    }
}
