package com.quatador.mobile.client.android.abu.bus.dashboard

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher. It hands its intent, with the data and extras of a link or a notification, on to
 * the main screen, whose intent handlers read them, and closes.
 */
open class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(intent).setClass(this, MainActivity::class.java))
        finish()
    }
}
