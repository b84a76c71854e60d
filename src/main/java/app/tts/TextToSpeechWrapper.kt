/*
 * Wraps a TextToSpeech engine so callers get a Boolean init result instead of a status code. Each
 * public method first calls ensureReady, then reaches the engine through a safe call. After
 * shutdown sets the engine to null, every later call, including another shutdown, only logs and
 * leaves a breadcrumb; it does not throw.
 */
package app.tts

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.yahoo.mobile.client.share.crashmanager.YCrashManager
import com.yahoo.mobile.client.share.logging.Log
import java.util.Locale

class TextToSpeechWrapper(context: Context,
                          engine: String,
                          onInit: (Boolean) -> Unit) {

    /**
     * The engine is created as soon as the wrapper is. The onInit callback receives true only when
     * the status equals TextToSpeech.SUCCESS.
     */
    private var tts: TextToSpeech? = TextToSpeech(context, { onInitResult(onInit, it) }, engine)

    fun setLanguage(locale: Locale) {
        ensureReady()
        tts?.setLanguage(locale)
    }

    fun setUtteranceListener(listener: UtteranceProgressListener) {
        ensureReady()
        tts?.setOnUtteranceProgressListener(listener)
    }

    fun setPitch(pitch: Float) {
        ensureReady()
        tts?.setPitch(pitch)
    }

    fun setSpeechRate(speechRate: Float) {
        ensureReady()
        tts?.setSpeechRate(speechRate)
    }

    fun shutdown() {
        ensureReady()
        tts?.shutdown()
        // Clearing the reference turns later calls into no-ops, and ensureReady reports each of
        // them.
        tts = null
    }

    fun speak(text: CharSequence, queueMode: Int, params: Bundle, utteranceId: String) {
        ensureReady()
        tts?.speak(text, queueMode, params, utteranceId)
    }

    fun stop() {
        ensureReady()
        tts?.stop()
    }

    // Logs and leaves a crash breadcrumb when the engine is used after shutdown()
    private fun ensureReady() {
        if (tts == null) {
            val error = RuntimeException("tts is gone").stackTraceToString()
            Log.error(TAG, error)
            // Newlines become ">" so the whole stack trace fits in one breadcrumb line.
            YCrashManager.leaveBreadcrumb(error.replace("\n", ">"))
        }
    }

    companion object {
        private const val TAG = "TextToSpeechWrapper"

        private fun onInitResult(onInit: (Boolean) -> Unit, status: Int) = onInit(status == TextToSpeech.SUCCESS)
    }
}
