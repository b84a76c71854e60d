package com.quatador.mobile.client.android.abu.bus.browser

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import app.transit.Stop

/**
 * Throwaway copy (issue 19): the stop sheet starts this host, which issue 15 writes; only the
 * members the sheet calls. The owner's version replaces it.
 */
class BrowserActivity : AppCompatActivity() {
    companion object {
        fun start(activity: Activity, url: String) {
            activity.startActivity(Intent(activity, BrowserActivity::class.java).putExtra("url", url))
        }

        fun open(activity: Activity, url: String) = start(activity, url)
    }
}
