/*
 * Lets the activity show over the keyguard and turn the screen on. From API 27 it uses the
 * activity methods, and below that the window flags. It then shows a Compose column with title,
 * message and a dismiss button. The AlertPlayer starts in onCreate, and a main-looper Handler
 * stops it after the settings' alarm duration. onDestroy cancels that pending stop and stops the
 * player itself, so finishing early also silences it.
 */
package com.weltevio.bustracker.activities

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.bus.theme.BusTheme
import app.common.AlertPlayer
import app.settings.SettingsHelper
import com.quatador.mobile.client.android.abu.bus.R

/**
 * The full-screen alarm that AlarmTtsNotifier starts when an alarm goes off: shows its title and
 * message over the lock screen and rings, as the alarm type of the settings says, for the alarm
 * duration or until dismissed.
 */
class AlarmActivity : ComponentActivity() {

    /**
     * One player per activity instance, started once in onCreate and stopped by whichever comes
     * first, the delayed stop or onDestroy.
     */
    private val player = AlertPlayer()
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        // Missing extras show as empty text instead of null.
        val title = intent.getStringExtra("title").orEmpty()
        val message = intent.getStringExtra("message").orEmpty()
        setContent {
            BusTheme {
                Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(text = title, fontSize = 24.sp)
                    Text(text = message, fontSize = 20.sp, modifier = Modifier.padding(vertical = 16.dp))
                    // The button only finishes the activity. The sound stops in onDestroy.
                    Button(onClick = ::finish) { Text(stringResource(R.string.dismiss)) }
                }
            }
        }
        player.start()
        // millis is the delay in milliseconds. The posted player::stop is bound to this activity's
        // player.
        handler.postDelayed(player::stop, SettingsHelper(this).alarmDurationValue.millis)
    }

    override fun onDestroy() {
        // A null token removes every pending callback on this handler, so the delayed stop can't
        // run after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        player.stop()
        super.onDestroy()
    }
}
