/*
 * Runs a stop's arrival countdown screen. The view model supplies estimates, and the Compose
 * content shows them with a volume control. A lifecycle-bound coroutine reads the estimates aloud
 * according to the stored speech mode and also watches for the speaker menu action. The speech
 * engine is created in onCreate, reports readiness through ttsReady and is shut down in onDestroy.
 * onResume and onPause swap the music-stream volume between the user's level and this screen's
 * saved level, and picking a mode in the dialog writes the setting, whose flow restarts announce.
 */
package com.quatador.mobile.client.android.abu.bus.stoptime

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.Menu
import android.view.MenuItem
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.bus.theme.BusTheme
import app.res.DrawableIds
import app.res.IdIds
import app.res.ResourceIds
import app.settings.AppSettings
import app.settings.SettingsHelper
import app.transit.Stop
import app.tts.TextToSpeechWrapper
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import estimation.BusEstimation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import stoptime.ui.StopTimeCheckContent
import java.util.Locale

/**
 * Arrival timer of one stop: shows the estimate in large type, reads it aloud on the music stream
 * and lets the user set that stream's volume.
 */
class StopTimeCheckActivity : AppCompatActivity() {

    /** When the estimate is read aloud; stored by ordinal in SettingsHelper.speechMode. */
    enum class Options(val labelId: Int, val repeatMillis: Long) {
        /**
         * A repeatMillis of 0 means speak only when the text changes; the others repeat at that
         * interval.
         */
        WHEN_CHANGED(R.string.speech_option_when_changed, 0L),
        EVERY_15_SECONDS(R.string.speech_option_every_15_seconds, 15000L),
        EVERY_30_SECONDS(R.string.speech_option_every_30_seconds, 30000L)
    }

    /**
     * Null without the extra, and onCreate then closes the screen.
     */
    private val stop: Stop? by lazy { intent.getParcelableExtra(EXTRA_STOP) }
    private val viewModel: StopTimeCheckViewModel by viewModels {
        // Estimates refresh every REFRESH_MILLIS (10 s).
        StopTimeCheckViewModel.StopTimeCheckViewModelFactory(REFRESH_MILLIS, 0L, stop)
    }
    private val settings by lazy { SettingsHelper(this) }
    private val audio by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    /**
     * Compose state, so the volume control shows the current level.
     */
    private val volume = mutableIntStateOf(0)
    /**
     * The music stream's volume from before this screen changed it, restored on pause.
     */
    private var originalVolume = 0
    /**
     * Set by the engine's init callback; until it is true, speak drops every text.
     */
    private var ttsReady = false
    /**
     * onDestroy checks isInitialized because onCreate returns before this is set when there is no
     * stop.
     */
    private lateinit var tts: TextToSpeechWrapper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a stop the screen closes before the engine or UI are created.
        val stop = stop ?: return finish()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        tts = TextToSpeechWrapper(this, "com.google.android.tts") { isSuccess ->
            if (isSuccess) {
                // The language is set only on success; a failed init leaves ttsReady false.
                tts.setLanguage(if (AppSettings.isTaiwanRegion()) Locale.TAIWAN else Locale.US)
            }
            ttsReady = isSuccess
        }
        setContent {
            val estimation by viewModel.stopEstimates.collectAsStateWithLifecycle()
            BusTheme {
                // Nothing is drawn until the first estimate arrives.
                estimation?.let {
                    StopTimeCheckContent(
                        stop = stop,
                        estimation = it,
                        highlight = AppSettings.isLargeText(),
                        volume = volume.intValue,
                        maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                        onGotoStopClicked = { RouteActivityV2.start(this, it) },
                        onVolumeChanged = ::setVolume
                    )
                }
            }
        }
        // Both collectors stop below STARTED and restart on return, so nothing is spoken while the
        // screen is hidden.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // collectLatest cancels the running announce on a mode change, ending its loop or
                // change watch before the new mode starts.
                launch { settings.speechModeFlow.collectLatest(::announce) }
                viewModel.action.collect {
                    // The action is cleared first so the same action is not handled again.
                    if (it == StopTimeCheckViewModel.StopTimeAction.SpeakerOption) {
                        viewModel.clearAction()
                        showSpeechOptions()
                    }
                }
            }
        }
    }

    private suspend fun announce(mode: Options) {
        if (mode.repeatMillis == 0L) {
            // Text is spoken only when it changes, so estimates that give the same minute count
            // stay silent; a null text reaches speak, which ignores it.
            viewModel.stopEstimates.map { it?.let(::speechText) }.distinctUntilChanged().collect { speak(it) }
        } else {
            // Loops until collectLatest or the lifecycle cancels it; delay is where the
            // cancellation takes effect.
            while (true) {
                speak(viewModel.stopEstimates.value?.let(::speechText))
                delay(mode.repeatMillis)
            }
        }
    }

    /** Same templates as the get-on alarm; estimates outside 0 to 12 hours are not spoken. */
    private fun speechText(estimation: BusEstimation): String? {
        val seconds = estimation.estimate.remainingSeconds
        // 60 * 60 * 12 = 43200 s; negative seconds are also dropped.
        if (seconds < 0 || seconds > 60 * 60 * 12) return null
        val minutesText = getString(ResourceIds.minutesText, seconds / 60)
        // Integer minutes. Example: 300 s gives 5 with the long template, 90 s gives 1 with the
        // short one, and exactly 120 s still uses the short one.
        return getString(if (seconds > 120) ResourceIds.longSpeech else ResourceIds.shortSpeech, minutesText)
    }

    private fun speak(text: String?) {
        if (ttsReady && !text.isNullOrEmpty()) {
            // Speech plays on the music stream, the same stream that this screen's volume control
            // sets.
            val params = Bundle().apply { putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC) }
            // QUEUE_FLUSH drops whatever is still being spoken, so a newer estimate replaces an
            // older one.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "StopTimeCheck")
        }
    }

    private fun showSpeechOptions() {
        val options = Options.values()
        AlertDialog.Builder(this)
            .setTitle(R.string.speech_options_title)
            .setSingleChoiceItems(options.map { getString(it.labelId) }.toTypedArray(), settings.speechMode.ordinal) { dialog, which ->
                settings.speechMode = options[which]
                // Saving the choice makes speechModeFlow emit, which restarts announce with the
                // new mode.
                dialog.dismiss()
            }
            .show()
    }

    private fun setVolume(value: Int) {
        volume.intValue = value
        // FLAG_PLAY_SOUND plays a tone at the new level as feedback.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_PLAY_SOUND)
    }

    // The music stream gets this screen's saved volume while it is shown, and its own back on pause.
    override fun onResume() {
        super.onResume()
        originalVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Uses the saved speech volume, or the stream's current level when none was saved.
        volume.intValue = settings.getSpeechVolumeOrDefault(originalVolume)
        // Flag 0 makes this change with no tone and no system volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume.intValue, 0)
    }

    override fun onPause() {
        super.onPause()
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0)
        // Saved after restoring, so the next resume starts from this screen's level.
        settings.saveSpeechVolume(volume.intValue)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item id is the one that onOptionsItemSelected matches.
        menu.add(Menu.NONE, IdIds.speakerIcon, Menu.NONE, R.string.speech_options_title)
            .setIcon(DrawableIds.icSpeakerOn)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == IdIds.speakerIcon) {
            // The dialog itself is opened by the action collector in onCreate once the view
            // model's action is SpeakerOption.
            viewModel.selectSpeakerOption()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Up closes the screen, and true marks the event handled.
     */
    override fun onSupportNavigateUp() = true.also { finish() }

    override fun onDestroy() {
        if (::tts.isInitialized) {
            tts.shutdown()
        }
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_STOP = "stop"
        private const val REFRESH_MILLIS = 10000L

        fun createIntent(context: Context, stop: Stop): Intent =
            Intent(context, StopTimeCheckActivity::class.java).putExtra(EXTRA_STOP, stop)
    }
}
