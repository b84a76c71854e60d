package com.quatador.mobile.client.android.abu.bus.railway

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import app.transit.Stop

/**
 * Throwaway copy (issue 19): the stop sheet starts this host, which issue 16 writes; only the
 * members the sheet calls. The owner's version replaces it.
 */
class RailwayActivity : AppCompatActivity() {
    companion object {
        fun start(context: Context, lon: Double, lat: Double) {
            context.startActivity(Intent(context, RailwayActivity::class.java).putExtra("lon", lon).putExtra("lat", lat))
        }
    }
}
