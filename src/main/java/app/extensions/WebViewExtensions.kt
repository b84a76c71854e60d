/*
 * Loads a URL in a WebView, sending extra request headers only when a map is given.
 */
package app.extensions

import android.webkit.WebView

fun WebView.loadUrl(
  url: String,
  additionalHeaders: Map<String, String>?
) {
  additionalHeaders?.let {
    loadUrl(url, it)
  } ?: run {
    loadUrl(url)
  }
}
