/*
 * Displays a page in a WebView, taking the title and address from the launching intent's "title"
 * and "url" extras. JavaScript and the cache are turned off, the bundled index.html asset is
 * loaded before the requested url, and a WebPageClient is attached after both loads.
 */
package com.weltevio.bustracker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.weltevio.bustracker.LayoutRes;
import com.weltevio.bustracker.ViewIds;
import com.weltevio.bustracker.activities.base.BaseActivity;

public class WebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // getStringExtra returns null for an extra the intent does not carry.
        String title = intent.getStringExtra("title");
        String url = intent.getStringExtra("url");

        setContentView(LayoutRes.activity_web);
        setTitle(title);

        WebView webView = (WebView) this.findViewById(ViewIds.web_view);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.loadUrl("file:///android_asset/index.html");
        webView.loadUrl(url);
        webView.setWebViewClient(new WebPageClient(this));
    }
}
