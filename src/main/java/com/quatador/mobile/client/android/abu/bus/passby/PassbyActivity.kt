package com.quatador.mobile.client.android.abu.bus.passby

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import app.transit.Stop

/**
 * Throwaway copy (issue 19): the stop sheet starts this host, which issue 18 writes; only the
 * members the sheet calls. The owner's version replaces it.
 */
class PassbyActivity : AppCompatActivity() {
    companion object {
        fun start(stopName: String, lon: Double, lat: Double, activity: Activity) {
            activity.startActivity(Intent(activity, PassbyActivity::class.java).putExtra("name", stopName).putExtra("lon", lon).putExtra("lat", lat))
        }
    }
}
