/*
 * Speaks a text reminder through a TextToSpeechWrapper, optionally holding audio focus while it
 * plays. speak stores the utterance in speech; with focus requested, the gain hook plays it, moves
 * it to lastSpoken and clears speech, and the utterance listener abandons focus once speaking ends
 * or fails. A transient loss stops speech and re-queues lastSpoken for the next gain, while a full
 * loss only stops. The wrapper is held weakly, so after it is collected speak returns early and
 * the stop calls are skipped.
 */
package audio.reminder

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.yahoo.mobile.client.share.logging.Log
import java.lang.ref.WeakReference
import app.tts.TextToSpeechWrapper

class TtsReminder(tts: TextToSpeechWrapper, context: Context) :
    AudioFocusRequester(context.applicationContext) {
    private val ttsRef: WeakReference<TextToSpeechWrapper> = WeakReference(tts)
    private var speech: SpeechUtterance? = null
    /** The utterance that the last focus gain played, spoken again after a short focus loss. */
    private var lastSpoken: SpeechUtterance? = null

    /**
     * If speech is null, play is skipped and lastSpoken becomes null too, so a later transient
     * loss has nothing to repeat.
     */
    override fun onFocusGained() {
        speech?.play()
        lastSpoken = speech
        speech = null
    }

    override fun onFocusLost() {
        ttsRef.get()?.stop()
    }

    override fun onFocusLostTransient() {
        ttsRef.get()?.stop()
        // A statement still pending is kept in preference to lastSpoken.
        if (speech == null) speech = lastSpoken
    }

    /**
     * An empty statement or a collected wrapper makes this return before anything is stored.
     */
    fun speak(statement: String, streamType: Int, requestAudioFocus: Boolean) {
        val tts = ttsRef.get() ?: return
        if (statement.isEmpty()) return
        speech = null
        val privateSpeech = SpeechUtterance(tts, statement, streamType)
        speech = privateSpeech
        if (requestAudioFocus) {
            // requestFocus may call onFocusGained synchronously, playing the statement before the
            // listener below is set.
            requestFocus()
            tts.setUtteranceListener(object : UtteranceProgressListener() {
                override fun onDone(utteranceId: String?) {
                    Log.debug("TTSReminder", "onDone")
                    abandonFocus()
                }

                override fun onError(utteranceId: String?) {
                    Log.debug("TTSReminder", "onError")
                    abandonFocus()
                }

                override fun onStart(utteranceId: String?) = Unit
            })
        } else {
            privateSpeech.play()
        }
    }

    private class SpeechUtterance(
        private val tts: TextToSpeechWrapper,
        private val statement: String,
        private val streamType: Int
    ) {
        fun play() {
            // The id is the statement's hash code, so identical statements share one id;
            // QUEUE_FLUSH drops anything queued before.
            val uid = statement.hashCode().toString()
            val params = Bundle()
            params.putString("streamType", streamType.toString())
            tts.speak(statement, TextToSpeech.QUEUE_FLUSH, params, uid)
        }

        fun stop() {
            tts.stop()
        }
    }
    companion object
}
