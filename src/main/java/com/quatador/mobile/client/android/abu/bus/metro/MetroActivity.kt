package com.quatador.mobile.client.android.abu.bus.metro

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import app.transit.Stop

/**
 * Throwaway copy (issue 19): the stop sheet starts this host, which issue 17 writes; only the
 * members the sheet calls. The owner's version replaces it.
 */
class MetroActivity : AppCompatActivity() {
    companion object {
        fun start(context: Context, lon: Double, lat: Double, target: String) {
            context.startActivity(Intent(context, MetroActivity::class.java).putExtra("lon", lon).putExtra("lat", lat).putExtra("target", target))
        }
    }
}
