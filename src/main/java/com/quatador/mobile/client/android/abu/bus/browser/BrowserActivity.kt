/*
 * The activity passes itself to the fragment as its URL handler, so the fragment's web client can
 * ask resolveUrl what to do with a URL and report page titles through onTitleReceived. Back is
 * offered to the fragment first and finishes the activity when the fragment does not take it.
 */
package com.quatador.mobile.client.android.abu.bus.browser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import app.activity2.BaseActivity
import app.extensions.launchCustomTab
import app.intent.UrlOverrideMode
import app.remoteconfig.RemoteConfig
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager

/**
 * The in-app browser: hosts a [BrowserFragment] for the page its intent names and shows the page's
 * title. A page that the remote config names as a sign-in page starts the sign-in instead; one that
 * needs an account starts the sign-in first.
 */
class BrowserActivity : BaseActivity(), BusWebViewClient.BrowserUrlHandler {

    /**
     * Looked up each time instead of held, so it finds the fragment the manager restores after
     * recreation.
     */
    private val fragment: BrowserFragment?
        get() = supportFragmentManager.findFragmentById(CONTAINER_ID) as? BrowserFragment

    override fun createBannerConfig() = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = CONTAINER_ID })
        // Only on first creation; after recreation the fragment manager restores the fragment, and
        // replacing it would start the page over.
        if (savedInstanceState == null) {
            val url = intent.getStringExtra(EXTRA_URL).orEmpty()
            supportFragmentManager.beginTransaction()
                .replace(CONTAINER_ID, BrowserFragment.newInstance(url, null, this))
                .commit()
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // A missing fragment or a false result finishes the activity.
                if (fragment?.handleBackPressed() != true) finish()
            }
        })
    }

    override fun resolveUrl(url: String): UrlOverrideMode {
        val accountManager = PhoenixAccountManager.getInstance(this)
        return when {
            // Checked before the login-required rule, so a sign-in page that also needs an account
            // takes the Override path.
            RemoteConfig.isLoginPage(url) && !RemoteConfig.isLoginExceptionPage(url) -> {
                accountManager.loginFrom(this)
                UrlOverrideMode.Override
            }
            // A signed-in user falls through to Default, and so does any page neither rule names.
            RemoteConfig.isLoginRequired(url) && !accountManager.isLoggedIn(this) -> {
                accountManager.loginFrom(this)
                UrlOverrideMode.Redirect
            }
            else -> UrlOverrideMode.Default
        }
    }

    override fun onTitleReceived(title: String) {
        setTitle(title)
    }

    override fun isUrlCheckEnabled(): Boolean = true

    companion object {
        const val EXTRA_URL = "url"
        /**
         * A framework id, so the container needs no layout resource.
         */
        private const val CONTAINER_ID = android.R.id.primary

        /**
         * Opens [url] here, or in a browser tab outside the app when [isExternal].
         */
        fun start(activity: Activity, url: String, isExternal: Boolean = false) {
            if (isExternal) {
                activity.launchCustomTab(Uri.parse(url))
            } else {
                activity.startActivity(Intent(activity, BrowserActivity::class.java).putExtra(EXTRA_URL, url))
            }
        }

        fun open(activity: Activity, url: String) = start(activity, url)
    }
}
