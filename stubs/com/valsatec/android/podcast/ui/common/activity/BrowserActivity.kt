// Stand-in for the podcast SDK's web page host (an outside SDK that no registry serves): only the member that the
// discover page's header (app.ui.discover.OpenBrowserViewHolder) calls; it opens the page in a web view.
package com.valsatec.android.podcast.ui.common.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

class BrowserActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(TITLE)
        setContentView(WebView(this).apply { loadUrl(intent.getStringExtra(URL).orEmpty()) })
    }

    companion object {
        private const val TITLE = "title"
        private const val URL = "url"

        fun start(context: Context, title: String, url: String) {
            context.startActivity(Intent(context, BrowserActivity::class.java).putExtra(TITLE, title).putExtra(URL, url))
        }
    }
}
