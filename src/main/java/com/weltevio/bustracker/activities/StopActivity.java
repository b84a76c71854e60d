/*
 * Shows the live arrival estimate for one stop on one route, reads it aloud with text-to-speech,
 * and lets the user set the speaking volume and how often estimates are announced. onCreate loads
 * the route from the local stop database and starts a check for speech data. When the check
 * passes, a TextToSpeech engine is created, and its onInit calls startLoading. loadStopData
 * fetches the route's bus routes and picks the estimation for the requested stop,
 * addEstimationView shows it and subscribes to the route's tracker, and each tracker update
 * resizes the estimate text and may announce it. alertMode, lastSpoken and timer are shared by the
 * announcement methods, which are synchronized.
 */
package com.weltevio.bustracker.activities;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseActivity2;
import com.weltevio.bustracker.helpers.LocaleUtils;
import com.weltevio.bustracker.helpers.RouteFetcher;
import com.weltevio.bustracker.helpers.StopDatabase;
import com.weltevio.bustracker.helpers.ThemeHelper;
import com.weltevio.bustracker.models.BusRoute;
import com.weltevio.bustracker.models.BusStop;
import com.weltevio.bustracker.models.Estimation;
import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.tracker.UpdateStatus;
import com.weltevio.bustracker.util.Logs;
import com.weltevio.bustracker.widgets.EstimationView;
import com.weltevio.bustracker.widgets.ListStyle;

import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;

public class StopActivity extends BaseActivity2 implements TextToSpeech.OnInitListener, SeekBar.OnSeekBarChangeListener, Observer {
    private TextToSpeech tts;
    /**
     * Music-stream volume captured in onResume before the saved volume is applied, and put back in
     * onPause.
     */
    private int originalVolume;
    private FrameLayout frameLayout;
    private ProgressBar progressBar;
    private SeekBar volumeBar;
    private TextView estimateText, gotoText;

    private Route route;
    /**
     * Estimation for the stop whose id came in the stopId extra. It stays null if no stop on the
     * route matches, and then nothing is announced.
     */
    Estimation estimation;

    /**
     * Text most recently spoken in alert mode 0. It is cleared on resume and on a mode change so
     * the next estimate is spoken even if unchanged.
     */
    private String lastSpoken;
    /**
     * Non-null only while repeating announcements are scheduled; setAlertMode and onPause cancel
     * it and set it to null.
     */
    private Timer timer;
    /**
     * 0 speaks whenever the estimate text changes, 1 repeats every 15 seconds, and any other value
     * repeats every 30 seconds.
     */
    int alertMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_stop);

        setTitleResource(R.string.stop_title);

        frameLayout = (FrameLayout) findViewById(R.id.frame_layout);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        volumeBar = (SeekBar) findViewById(R.id.seek_bar);
        volumeBar.setOnSeekBarChangeListener(this);

        StopDatabase db = StopDatabase.getInstance();
        SQLiteDatabase dbConn = db.openDatabase(this);
        try {
            // -1 means no route was passed, and route then stays null. A lookup failure is
            // swallowed and also leaves route null; the connection is closed either way.
            int routeKey = getIntent().getIntExtra("routeKey", -1);
            if (routeKey != -1) {
                route = db.getRoute(dbConn, routeKey);
            }
        } catch (Exception ignored) {

        } finally {
            dbConn.close();
        }

        ThemeHelper t = new ThemeHelper(this);
        frameLayout.setBackgroundColor(t.getThemeColor());
        // tts is still null here, so this only records the saved mode (0 by default) and schedules
        // nothing.
        setAlertMode(t.loadAlertMode(0));

        // Check whether TTS data is installed
        try {
            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            // Request code 0 is what onActivityResult matches to handle the check result.
            startActivityForResult(checkIntent, 0);
        } catch (ActivityNotFoundException e) {
            Logs.showToast(this, R.string.stop_toast_tts_no_activity);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops and releases the speech engine, then unsubscribes from the route's tracker so its
        // updates no longer reach this activity.
        super.onDestroy();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }

        if (route != null) {
            StopDao.getTracker(route.routeId).deleteObserver(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared so the first estimate after returning is announced in mode 0.
        lastSpoken = null;

        ThemeHelper t = new ThemeHelper(this);

        AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // The volume at resume is kept in originalVolume. Then the result of loadVolume, given the
        // current volume, is applied and mirrored on the slider, whose maximum is the stream's
        // maximum.
        originalVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        volume = t.loadVolume(volume);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

        if (volumeBar != null) {
            volumeBar.setMax(maxVolume);
            volumeBar.setProgress(volume);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Puts back the volume found at resume, then saves the slider position and alert mode so
        // onResume and onCreate can restore them.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);

        ThemeHelper t = new ThemeHelper(this);
        t.saveVolume(volumeBar.getProgress());
        t.saveAlertMode(alertMode);

        // Cancelling the repeat timer stops announcements while paused; setting it to null lets
        // announceEstimate schedule a new one later.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.stop, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens the options dialog; the call still falls through to the base handler.
        if (id == R.id.menu_stop_options) {
            OptionsDialog.newInstance().show(getSupportFragmentManager(), "options_dialog_fragment");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 0 is the speech-data check from onCreate. On a pass, the engine is created with
        // this activity as its init listener. Otherwise the install screen is opened, and a toast
        // is shown if no activity handles it. Without a pass, tts stays null and onInit is not
        // reached from here.
        if (requestCode == 0) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // TTS installed, creating object
                tts = new TextToSpeech(this, this);
            } else {
                // TTS missing, get TTS
                try {
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                } catch (ActivityNotFoundException e) {
                    Logs.showToast(this, R.string.stop_toast_tts_no_activity);
                }
            }
        }
    }

    @Override
    protected void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void loadStopData() {
        // Retries the route fetch once a second until it succeeds or isRunning turns false,
        // counting any fetch exception as a miss. route must have been loaded in onCreate, since
        // its routeId is read here.
        RouteFetcher routeFetcher = new RouteFetcher();

        Route newRoute = null;

        while (newRoute == null && isRunning()) {
            try {
                newRoute = routeFetcher.fetchRoute(route.routeId);
            } catch (Exception e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
        }

        if (newRoute != null) {
            int stopId = getIntent().getIntExtra("stopId", -1);

            // Only the bus routes are taken from the fetched route; the route object loaded from
            // the database stays in place.
            route.busRoutes = newRoute.busRoutes;

            // Each bus route opens and closes its own database connection. Only stops whose
            // routeId equals the bus route's are looked up. An estimation is fetched for each of
            // them, but only one whose stopId equals the stopId extra is kept, so if several
            // match, the last one wins. A lookup error skips that stop.
            for (int i = 0; i < route.busRoutes.size(); i++) {
                BusRoute busRoute = route.busRoutes.get(i);
                StopDatabase db = StopDatabase.getInstance();
                SQLiteDatabase dbConn = db.openDatabase(this);
                for (BusStop busStop : busRoute.stops) {
                    if (busStop.routeId == busRoute.routeId) {
                        try {
                            Estimation e = StopDao.getEstimation(dbConn, busStop);
                            if (busStop.stopId == stopId) {
                                estimation = e;
                            }
                        } catch (Exception ignored) {

                        }
                    }
                }
                dbConn.close();
            }
        }
    }

    @Override
    protected void addEstimationView() {
        // Hides the spinner, adds a large EstimationView filling the frame, and keeps its estimate
        // and goto text views for fitEstimateText and the click listener. Subscribing to the
        // tracker happens only after estimateText is set. Any exception is swallowed and can leave
        // the view partly set up.
        progressBar.setVisibility(View.GONE);

        try {

            EstimationView view = new EstimationView(this, ListStyle.Large);
            view.setEstimation(estimation);

            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            frameLayout.addView(view, fl);

            estimateText = (TextView) view.findViewById(R.id.text_estimate);
            gotoText = (TextView) view.findViewById(R.id.text_goto);

            gotoText.setOnClickListener(new GotoClickListener(this));

            StopDao.getTracker(route.routeId).addObserver(this);

            // Arrow icon drawn at the right end of the goto text, white and 20 dp.
            IconDrawable i = new IconDrawable(this, MaterialIcons.md_arrow_forward);
            i.colorRes(R.color.white).sizeDp(20);
            gotoText.setCompoundDrawables(null, null, i, null);

        } catch (Exception ignored) {

        }
    }

    @Override
    public void update(Observable observable, Object data) {
        try {
            // UPDATED and FAILED both refit and announce, while other statuses only refit. A
            // payload that is not an UpdateStatus throws, and the exception is ignored.
            UpdateStatus s = (UpdateStatus) data;
            switch (s) {
                case UPDATED:
                case FAILED:
                    fitEstimateText();
                    announceEstimate();
                    break;

                default:
                    fitEstimateText();
                    break;
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onInit(int status) {
        // The init status is not checked. Pitch and rate are set to 1.0, and the language is
        // Taiwan Chinese when the device locale is Chinese, US English otherwise. Loading starts
        // only from this callback.
        if (tts != null) {
            tts.setPitch(1.0f);
            tts.setSpeechRate(1.0f);
            tts.setLanguage(LocaleUtils.isChineseLocale() ? Locale.TAIWAN : Locale.US);
        }

        startLoading();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change the volume, so setProgress in onResume does not re-apply it.
        // FLAG_PLAY_SOUND plays a feedback sound at the new level.
        if (fromUser) {
            AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Changing mode clears lastSpoken and cancels any repeat timer, then announces at once if the
     * engine exists, so the new mode takes effect immediately.
     */
    private synchronized void setAlertMode(int alertMode) {
        this.alertMode = alertMode;
        this.lastSpoken = null;

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (tts != null) {
            announceEstimate();
        }
    }

    private synchronized void fitEstimateText() {
        if (estimateText != null) {
            // Starts at a size equal to three quarters of the view width, then shrinks by 2 px
            // until the measured text width fits within that same value or the size drops below
            // 10. Example: a width of 400 gives a limit and starting size of 300; if the text then
            // measures 450 wide, the size steps to 298, 296 and so on until it fits. The final
            // size is applied in pixels.
            float maxFontSize = estimateText.getWidth() * 0.75f;
            float fontSize = maxFontSize;

            Rect bounds = new Rect();
            Paint paint = new Paint();
            paint.setTypeface(estimateText.getTypeface());
            paint.setTextSize(fontSize);

            String text = estimateText.getText().toString();
            paint.getTextBounds(text, 0, text.length(), bounds);

            while (bounds.width() > maxFontSize && fontSize >= 10) {
                fontSize -= 2;
                paint.setTextSize(fontSize);
                paint.getTextBounds(text, 0, text.length(), bounds);
            }

            estimateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }
    }

    private synchronized void announceEstimate() {
        // Nothing happens without an estimation or speech text. In mode 0 the text is spoken only
        // when it differs from lastSpoken. Other modes start at most one timer, whose first run is
        // immediate (delay 0), and it keeps repeating until setAlertMode or onPause cancels it.
        if (estimation != null) {
            String message = estimation.getSpeechText();
            if (message != null) {
                if (alertMode == 0) {
                    if (!message.equals(lastSpoken)) {
                        speak(message);
                        lastSpoken = message;
                    }
                } else {
                    if (timer == null) {
                        long timerDelay = alertMode == 1 ? 15000 : 30000; // mode 1: every 15 s, otherwise every 30 s
                        timer = new Timer();
                        timer.scheduleAtFixedRate(new SpeakTimerTask(this), 0, timerDelay);
                    }
                }
            }
        }
    }

    private synchronized void speak(String message) {
        // Skipped until the engine exists. API 21 and up use the Bundle-based speak call, and
        // older versions use the map-based one.
        if (tts != null && message != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                speakModern(message);
            } else {
                speakLegacy(message);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void speakLegacy(String message) {
        // QUEUE_FLUSH drops anything still queued so only the newest estimate is heard, and the
        // music stream is used so the volume bar controls it.
        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        tts.speak(message, TextToSpeech.QUEUE_FLUSH, params);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void speakModern(String message) {
        // The utterance id is this activity's hash code as a string; output goes to the music
        // stream with QUEUE_FLUSH, as in speakLegacy.
        String utteranceId = this.hashCode() + "";
        Bundle params = new Bundle();
        params.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        tts.speak(message, TextToSpeech.QUEUE_FLUSH, params, utteranceId);
    }
}
