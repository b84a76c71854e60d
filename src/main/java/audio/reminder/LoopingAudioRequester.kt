/*
 * Plays the alarm ringtone chosen in settings on a loop while audio focus is held, falling back to
 * a bundled raw sound if that ringtone cannot be set up. start only asks for focus, and the
 * inherited focus hooks then create, resume, pause or release the single MediaPlayer kept in
 * mediaPlayer. stop releases that player and then abandons focus.
 */
package audio.reminder

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import app.crash.CrashReporter
import resources.R
import app.settings.SettingsHelper

class LoopingAudioRequester(context: Context) : AudioFocusRequester(context.applicationContext) {
    private val applicationContext = context.applicationContext
    private var mediaPlayer: MediaPlayer? = null

    /**
     * The settings ringtone is prepared synchronously; any exception from parsing, data source,
     * attributes or prepare switches to the raw-resource fallback below.
     */
    private fun startPlayback(pl: MediaPlayer) {
        try {
            val alarmUri = SettingsHelper(applicationContext).alarmServiceRingtoneValue
            pl.setDataSource(applicationContext, Uri.parse(alarmUri))
            pl.setAudioAttributes(AudioAttributes.Builder().setContentType(2).build())
            pl.setLooping(true)
            pl.prepare()
            pl.start()
        } catch (e: Exception) {
            try {
                // reset returns the half-configured player to idle so setDataSource can be called
                // again.
                pl.reset()
                val resId = R.raw.ding_ding_ding
                val afd = applicationContext.resources.openRawResourceFd(resId)

                try {
                    pl.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                } finally {
                    afd.close()
                }
                pl.setAudioAttributes(AudioAttributes.Builder().setContentType(2).build())
                pl.setLooping(true)
                // The fallback prepares asynchronously and the prepared listener starts playback.
                pl.prepareAsync()
                pl.setOnPreparedListener { m -> m?.start() }
            } catch (e2: Exception) {
                // If the fallback also fails, the error goes to CrashReporter.reportDelayed with
                // 500L and no sound plays.
                CrashReporter.reportDelayed(e2, 500L)
            }
        }
    }

    private fun releasePlayer() {
        // Exceptions are swallowed; the field is always cleared.
        try {
            mediaPlayer?.stop()
        } catch (e: Exception) {
        }
        try {
            mediaPlayer?.release()
        } catch (e: Exception) {
        }
        this.mediaPlayer = null
    }

    /**
     * A gain after a transient loss reuses the paused player, which restarts from the beginning
     * because onFocusLostTransient rewound it; only a null player leads to a new setup.
     */
    override fun onFocusGained() {
        val existing = mediaPlayer
        if (existing == null) {
            mediaPlayer = MediaPlayer()
            mediaPlayer?.let(::startPlayback)
        } else {
            existing.start()
        }
    }

    /**
     * A full loss releases the player, so the next gain builds a new one and reads the ringtone
     * setting again.
     */
    override fun onFocusLost() {
        releasePlayer()
    }

    override fun onFocusLostTransient() {
        mediaPlayer?.pause()
        mediaPlayer?.seekTo(0)
    }

    fun start() {
        requestFocus()
    }

    fun stop() {
        try {
            releasePlayer()
        } catch (e: Exception) {
        } finally {
            // Abandoning focus sits in finally so it runs even if releasing throws.
            abandonFocus()
        }
    }

    companion object
}
