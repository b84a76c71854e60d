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
class StationTimetableActivity : AppCompatActivity() {
    companion object {
        fun start(context: Context, lat: Double, lon: Double) {
            context.startActivity(Intent(context, StationTimetableActivity::class.java).putExtra("lat", lat).putExtra("lon", lon))
        }
    }
}
