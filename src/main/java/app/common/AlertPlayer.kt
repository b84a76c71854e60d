/*
 * Plays an alert chosen by the stored alarm type. start() reads the setting and launches a
 * repeating vibration timer, a looping ringtone, or both. stop() cancels the timer and stops the
 * player. Each start helper first tears down its previous timer or player before creating a new
 * one.
 */
package app.common

import app.context.ContextHolder
import app.settings.SettingsHelper
import audio.reminder.LoopingAudioRequester
import java.util.Timer

class AlertPlayer {
    private var player: LoopingAudioRequester? = null
    private var timer: Timer = Timer()

    fun stop() {
        cancelTimer()
        releasePlayer()
    }

    fun start() {
        val settings = SettingsHelper(ContextHolder.context)
        when (settings.alarmTypeValue) {
            SettingsHelper.AlarmType.Vibrate -> startVibration()
            SettingsHelper.AlarmType.Ringtone -> startRingtone()
            SettingsHelper.AlarmType.RingtoneAndVibrate -> {
                startVibration()
                startRingtone()
            }

            else -> {}
        }
    }

    private fun startVibration() {
        cancelTimer()
        // A cancelled Timer cannot schedule again, so a new one replaces it.
        timer = Timer()
        timer.scheduleAtFixedRate(VibrateTask(), 0, 3000)
    }

    private fun startRingtone() {
        releasePlayer()
        player = LoopingAudioRequester(ContextHolder.context)
        player!!.start()
    }

    private fun cancelTimer() {
        timer.cancel()
    }

    private fun releasePlayer() {
        try {
            player?.stop()
        } catch (e: Exception) {
            // ignored
        }
    }

    companion object
}
