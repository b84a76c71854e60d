package com.quatador.mobile.client.android.transit.bus.bike

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import app.transit.Stop

/**
 * Throwaway copy (issue 19): the stop sheet starts this host, which issue 17 writes; only the
 * members the sheet calls. The owner's version replaces it.
 */
class BikeActivity : AppCompatActivity() {
    companion object {
        fun start(context: Context, lat: Double, lon: Double) {
            context.startActivity(Intent(context, BikeActivity::class.java).putExtra("lat", lat).putExtra("lon", lon))
        }
    }
}
