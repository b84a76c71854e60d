package com.quatador.mobile.client.android.abu.bus.directions

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import app.transit.Stop

/**
 * Throwaway copy (issue 19): the stop sheet starts this host, which issue 18 writes; only the
 * members the sheet calls. The owner's version replaces it.
 */
class DirectionsActivity : AppCompatActivity() {
    companion object {
        fun start(activity: Activity, stop: Stop) {
            activity.startActivity(Intent(activity, DirectionsActivity::class.java).putExtra("stop", stop))
        }
    }
}
