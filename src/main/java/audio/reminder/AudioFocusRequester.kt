/*
 * Wraps Android audio focus for subclasses, which react through three abstract hooks. requestFocus
 * builds a fresh request, replacing any earlier one, and routes later system focus changes through
 * onFocusChange to those hooks. An immediate grant calls onFocusGained directly instead.
 * abandonFocus hands the stored request back to the system.
 */
package audio.reminder

import android.content.Context
import android.media.AudioManager
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import com.yahoo.mobile.client.share.logging.Log

abstract class AudioFocusRequester constructor(context: Context) {
    private val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val appContext: Context = context.getApplicationContext()
    private var focusRequest: AudioFocusRequestCompat? = null
    abstract fun onFocusGained()
    abstract fun onFocusLost()
    abstract fun onFocusLostTransient()
    /**
     * Returns the builder unbuilt so requestFocus can attach its listener before calling build.
     */
    private fun buildFocusRequest(): androidx.media.AudioFocusRequestCompat.Builder {
        val focusBuilder: AudioFocusRequestCompat.Builder = AudioFocusRequestCompat.Builder(2)
        focusBuilder.setAudioAttributes(AudioAttributesCompat.Builder().setUsage(4).setContentType(2).build())
        focusBuilder.setWillPauseWhenDucked(false)
        return focusBuilder
    }

    /**
     * Only the three logged values reach a hook; any other focus-change value falls through and
     * does nothing.
     */
    private fun onFocusChange(focusChange: Int) {
        when (focusChange) {
            -2 -> {
                Log.debug("AudioFocusRequester", "AUDIOFOCUS_LOSS_TRANSIENT")
                onFocusLostTransient()
            }
            -1 -> {
                Log.debug("AudioFocusRequester", "AUDIOFOCUS_LOSS")
                onFocusLost()
            }
            1 -> {
                Log.debug("AudioFocusRequester", "AUDIOFOCUS_GAIN")
                onFocusGained()
            }
        }
    }

    /**
     * Does nothing before the first requestFocus; focusRequest is not cleared here, so the next
     * requestFocus abandons the same request again.
     */
    fun abandonFocus() {
        focusRequest?.let {
            AudioManagerCompat.abandonAudioFocusRequest(audioManager, it)
        }
    }

    fun requestFocus() {
        // The old request is abandoned first so only the newest listener stays registered with the
        // audio manager.
        if (focusRequest != null) {
            AudioManagerCompat.abandonAudioFocusRequest(audioManager, focusRequest!!)
        }
        val focusBuilder = buildFocusRequest()
        focusBuilder.setOnAudioFocusChangeListener { focusChange -> onFocusChange(focusChange) }
        val build = focusBuilder.build()
        focusRequest = build
        // When requestAudioFocus returns 1, onFocusGained runs here synchronously; any other
        // result leaves the subclass to hear about focus only through onFocusChange.
        if (AudioManagerCompat.requestAudioFocus(audioManager, build!!) == 1) {
            onFocusGained()
        }
    }

    companion object
}
