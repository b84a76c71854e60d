/*
 * Presents an alarm to the user through an ongoing notification, spoken announcements, and a final
 * arrival alert. The arrival alert is either a full-screen activity or a plain notification,
 * chosen by remote config. At construction the class observes the given lifecycle: it creates the
 * text-to-speech engine on create and shuts it down on destroy. Speech requested before the engine
 * reports ready is kept in a single slot and spoken once initialization succeeds. The context is
 * held weakly, so callbacks stop early once it has been collected.
 */
package com.quatador.mobile.client.android.transit.bus.core.alarm

import analytics.AnalyticsEvent
import analytics.ScreenFrom
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.weltevio.bustracker.activities.AlarmActivity
import java.lang.ref.WeakReference
import java.util.Locale
import audio.reminder.TtsReminder
import app.res.DrawableIds
import app.res.IdIds
import res.LayoutIds
import app.res.StringIds
import app.remoteconfig.RemoteConfig
import app.settings.AppSettings
import app.settings.BusNotificationChannel
import app.settings.SettingsHelper
import app.extensions.sendScreenEvent
import app.tts.TextToSpeechWrapper

class AlarmTtsNotifier(
  private val onCancelAlarm: (Int) -> Unit,
  private val onRemind: (Int) -> Unit,
  context: Context,
  lifecycle: Lifecycle
) : Alarm.AlarmListener,
  DefaultLifecycleObserver {
  /**
   * Held weakly so this listener does not keep an activity or service alive; each callback that
   * needs the context returns early when it is gone.
   */
  private val contextRef = WeakReference(context)
  private val ttsStateHolder = TtsStateHolder()
  /**
   * Assigned only in initTts and only while the state is NotInitialize, so code that reads it
   * first checks the state.
   */
  private lateinit var tts: TextToSpeechWrapper
  private lateinit var ttsReminder: TtsReminder

  /** Text requested before the TTS engine finished initializing. */
  @Volatile
  private var pendingText: String? = null

  override fun onShowNotification(
    alarm: Alarm,
    title: String,
    message: String
  ) {
    val context = contextRef.get() ?: return
    BusNotificationChannel.AlarmMainChannel.showNotification(
      context.applicationContext,
      alarm.alarmId
    ) { builder ->
      val intent = AlarmService.createOpenIntent(context, alarm, false)
      // Request codes are alarmId * 10 plus an action digit, so each alarm and each action gets
      // its own PendingIntent. For alarm 7 this gives 73 for open, 74 for cancel and 75 for
      // remind, so FLAG_UPDATE_CURRENT does not overwrite another action's extras.
      val openIntent = PendingIntent.getActivity(
        context,
        alarm.alarmId * 10 + 3,
        intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )

      val cancelIntent = AlarmService.createCancelIntent(context, alarm.alarmId)
      val cancelPendingIntent = PendingIntent.getService(
        context, alarm.alarmId * 10 + 4, cancelIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
      val postponeIntent = AlarmService.createRemindIntent(context, alarm.alarmId)
      val postponePendingIntent =
        PendingIntent.getService(
          context, alarm.alarmId * 10 + 5, postponeIntent,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

      // True while the engine is still NotInitialize or Initializing, so the remind button hides
      // only after a reported failure.
      val isTtsInitializeSuccess = ttsStateHolder.state != TtsStateHolder.TtsState.InitializeFail
      // The icon reflects the per-alarm speech setting each time the notification is rebuilt.
      val speakerResId =
        if (SettingsHelper(context).isAlarmSpeechEnabled(alarm.alarmId))
          DrawableIds.icSpeakerOn
        else DrawableIds.icSpeakerOff
      val remoteViews =
        RemoteViews(context.packageName, LayoutIds.alarmNotification).apply {
          setTextViewText(IdIds.notificationTitle, title)
          setTextViewText(IdIds.notificationMessage, message)
          setOnClickPendingIntent(IdIds.cancelButton, cancelPendingIntent)
          setOnClickPendingIntent(IdIds.remindButton, postponePendingIntent)
          setImageViewResource(IdIds.speakerIcon, speakerResId)
          setViewVisibility(IdIds.remindButton, if (isTtsInitializeSuccess) View.VISIBLE else View.GONE)
        }
      val notification =
        builder.setContentIntent(openIntent)
          .setOngoing(true)
          .setCustomContentView(remoteViews)
          .setSmallIcon(DrawableIds.icAlarmNotification)
          .setPriority(NotificationCompat.PRIORITY_DEFAULT)
          .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
          .extend(buildWearableExtender(context, alarm))
          .setCustomHeadsUpContentView(remoteViews)
          .setStyle(NotificationCompat.DecoratedCustomViewStyle())
          .setDeleteIntent(cancelPendingIntent)
          .build()
      // Notification.FLAG_ONLY_ALERT_ONCE
      notification.flags = notification.flags or 0x00000008
      return@showNotification notification
    }
  }

  /**
   * When speech is disabled for this alarm, the text is dropped rather than queued.
   */
  override fun onSpeech(
    alarm: Alarm,
    speech: String
  ) {
    val context = contextRef.get() ?: return
    if (SettingsHelper(context).isAlarmSpeechEnabled(alarm.alarmId)) {
      speakOrQueue(speech)
    }
  }

  override fun onAlarmTriggered(
    alarm: Alarm,
    title: String,
    message: String
  ) {
    // Runs before the context check, so the alarm is cancelled even if the context has been
    // collected.
    onCancelAlarm(alarm.alarmId)

    val context = contextRef.get() ?: return
    if (!RemoteConfig.enableNotificationAsReminder) {
      context.startActivity(
        Intent(context, AlarmActivity::class.java).apply {
          // NEW_TASK is required to start an activity from a non-activity context, and NO_HISTORY
          // keeps the alarm screen out of the back stack.
          flags =
            Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TOP
          putExtra("stop", alarm.stop)
          putExtra("title", title)
          putExtra("message", message)
        }
      )
    } else {
      val alarmForAlarm = alarm.alarmId
      // Offset from the ongoing notification's id, which is alarmId, so both can be shown at once;
      // alarm 3 uses 3 and 13.
      val notificationIdForAlarm = alarmForAlarm + 10
      val openIntent = AlarmService.createOpenIntent(context, alarm, true)
      val pendingIntent =
        PendingIntent.getActivity(
          context,
          alarmForAlarm * 10 + 3,
          openIntent,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

      // The delete intent carries the arrival notification's id, not the alarm id.
      val deleteIntent = AlarmService.createDeleteIntent(context, notificationIdForAlarm)
      val deletePendingIntent =
        PendingIntent.getService(
          context,
          alarmForAlarm * 10 + 5,
          deleteIntent,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
      BusNotificationChannel.AlarmMainChannel.showNotification(
        context.applicationContext,
        notificationIdForAlarm
      ) { builder ->
        builder.setSmallIcon(DrawableIds.icArrivalNotification)
          .setContentTitle(title)
          .setContentText(message)
          .setContentIntent(pendingIntent)
          .setAutoCancel(true)
          .setDeleteIntent(deletePendingIntent)
          .setPriority(NotificationCompat.PRIORITY_MAX)
          .build()
      }

      // Analytics is sent only on the notification path.
      sendScreenEvent(AnalyticsEvent.ArrivalReminderV2) {
        setScreenFrom(ScreenFrom.ArrivalReminderViewV2)
      }

      // 啟動下一次提醒
      onRemind(SettingsHelper(context).alarmDurationValue.intValue)
    }
  }

  override fun onCreate(owner: LifecycleOwner) {
    super.onCreate(owner)
    initTts()
  }

  override fun onDestroy(owner: LifecycleOwner) {
    super.onDestroy(owner)
    release()
  }

  /**
   * A newly added observer is brought up to the lifecycle's current state, so onCreate and initTts
   * run right away if the owner is already created.
   */
  init {
    lifecycle.addObserver(this)
  }

  /**
   * Gives wearables a cancel action. It uses the bare alarmId as request code with
   * FLAG_CANCEL_CURRENT, so an earlier PendingIntent with the same code and intent is invalidated.
   */
  private fun buildWearableExtender(
    context: Context,
    alarm: Alarm
  ): NotificationCompat.WearableExtender {
    val cancelIntent = AlarmService.createCancelIntent(context, alarm.alarmId)
    val cancelPendingIntent =
      PendingIntent.getService(
        context,
        alarm.alarmId,
        cancelIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
      )
    val cancelAction =
      NotificationCompat.Action.Builder(
        DrawableIds.icCancel,
        context.getString(StringIds.cancelAlarm),
        cancelPendingIntent
      ).build()
    return NotificationCompat.WearableExtender()
      .addAction(cancelAction)
  }

  /**
   * The NotInitialize guard means a second onCreate never builds a second engine, and a failed
   * engine is never retried.
   */
  private fun initTts() {
    val context = contextRef.get() ?: return
    if (ttsStateHolder.state == TtsStateHolder.TtsState.NotInitialize) {
      ttsStateHolder.state = TtsStateHolder.TtsState.Initializing
      tts =
        TextToSpeechWrapper(
          context,
          "com.google.android.tts",
          this::onTextToSpeechInit
        )
      ttsReminder = TtsReminder(tts, context.applicationContext)
    }
  }

  /**
   * The state is set to Initialized before the queued text is flushed, because speakOrQueue checks
   * it; otherwise the text would be stored again instead of spoken. Any exception while
   * configuring marks the engine failed and leaves the pending text unspoken.
   */
  private fun onTextToSpeechInit(isSuccess: Boolean) {
    if (isSuccess) {
      try {
        tts.setPitch(1.0f)
        tts.setSpeechRate(1.0f)
        // Only two voices are chosen: Taiwan Chinese for the Taiwan region and US English
        // otherwise.
        val locale = if (AppSettings.isTaiwanRegion()) Locale.TAIWAN else Locale.US
        tts.setLanguage(locale)
        ttsStateHolder.state = TtsStateHolder.TtsState.Initialized
        pendingText?.let {
          speakOrQueue(it)
          pendingText = null
        }
      } catch (e: Exception) {
        ttsStateHolder.state = TtsStateHolder.TtsState.InitializeFail
      }
    } else {
      ttsStateHolder.state = TtsStateHolder.TtsState.InitializeFail
    }
  }

  private fun release() {
    // The lateinit fields are touched only once assigned, so release before initTts does nothing.
    // Queued text is dropped so a late init callback has nothing to speak.
    pendingText = null
    // When the state is Initializing, tts and ttsReminder are already assigned, so an engine still
    // starting up is also stopped.
    if (ttsStateHolder.state != TtsStateHolder.TtsState.NotInitialize) {
      try {
        tts.stop()
        tts.shutdown()
      } catch (ignore: Exception) {
      }
      ttsReminder.abandonFocus()
    }
  }

  /**
   * Synchronized with the init callback's flush. There is only one slot, so a second request
   * before readiness replaces the first: requests "A" then "B" leave only "B" to be spoken.
   */
  @Synchronized
  private fun speakOrQueue(text: String) {
    if (!ttsStateHolder.isInitialized()) {
      pendingText = text
    } else if (text.isNotEmpty()) {
      // Speech plays on the music stream.
      ttsReminder.speak(text, AudioManager.STREAM_MUSIC, true)
    }
  }

  /** Holds the TTS initialization state; writes are synchronized. */
  private class TtsStateHolder {
    /**
     * Reads go through the volatile field without a lock, while writes take the setter's monitor.
     */
    @Volatile
    var state: TtsState = TtsState.NotInitialize
      @Synchronized set

    fun isInitialized(): Boolean = state == TtsState.Initialized

    /**
     * State moves NotInitialize to Initializing to either Initialized or InitializeFail, and no
     * code moves it back.
     */
    enum class TtsState {
      NotInitialize,
      Initializing,
      Initialized,
      InitializeFail
    }
  }
}
