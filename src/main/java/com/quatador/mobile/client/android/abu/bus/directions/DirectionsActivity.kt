package com.quatador.mobile.client.android.abu.bus.directions

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import app.transit.Stop

/**
 * The route-planning host that the stop sheet starts, with the stop as its extra. Its screen
 * (app/directions, DirectionsViewModel) is not in the build yet, so it opens empty.
 */
class DirectionsActivity : AppCompatActivity() {
    companion object {
        fun start(activity: Activity, stop: Stop) {
            activity.startActivity(Intent(activity, DirectionsActivity::class.java).putExtra("stop", stop))
        }
    }
}
