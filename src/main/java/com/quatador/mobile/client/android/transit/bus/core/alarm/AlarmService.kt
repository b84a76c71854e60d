/*
 * Runs as a foreground service that holds the running alarms in a SparseArray, keyed by an id that
 * also names each alarm's notification. Every request arrives as an intent built by the companion
 * functions: its action is an AlarmAction name and its extras carry the stop and the alarm's
 * parameters. onStartCommand dispatches on that action. A Create picks the lowest free id, goes
 * foreground under it and starts a get-on or get-off alarm, and a cancel removes one alarm.
 * Ringing is timed on a main-looper Handler, and the service stops itself once no alarm is left
 * and nothing is ringing.
 */
package com.quatador.mobile.client.android.transit.bus.core.alarm

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import app.common.AlertPlayer
import app.res.DrawableIds
import app.settings.BusNotificationChannel
import app.settings.SettingsHelper
import app.transit.Stop
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2

/**
 * Runs the get-on and get-off alarms in the foreground, each under its own notification (id =
 * alarmId) with cancel and remind (spoken reminders on or off) actions, and rings an arrival
 * reminder for the alarm duration of the settings.
 */
class AlarmService : LifecycleService() {

    private val alarms = SparseArray<Alarm>()
    private val player = AlertPlayer()
    private val handler = Handler(Looper.getMainLooper())
    private var ringing = false
    /**
     * The notifier is handed cancelAlarm and remind as callbacks, together with this service and
     * its lifecycle.
     */
    private val notifier by lazy { AlarmTtsNotifier(::cancelAlarm, ::remind, this, lifecycle) }

    override fun onCreate() {
        super.onCreate()
        // Reading the lazy property builds the notifier when the service is created, not when the
        // first alarm needs it.
        notifier
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Create intents carry 0 here; createAlarm picks the real id itself.
        val alarmId = intent?.getIntExtra(EXTRA_ALARM_ID, 0) ?: 0
        when (AlarmAction.fromString(intent?.action)) {
            AlarmAction.Create -> createAlarm(intent!!)
            AlarmAction.Cancel -> cancelAlarm(alarmId)
            AlarmAction.Update -> alarms[alarmId]?.update()
            AlarmAction.Speech -> {
                SettingsHelper(this).toggleAlarmSpeech(alarmId)
                alarms[alarmId]?.refresh()
            }
            AlarmAction.CancelRemind -> {
                stopRinging()
                NotificationManagerCompat.from(this).cancel(alarmId)
                stopIfIdle()
            }
            AlarmAction.Unknown -> stopIfIdle()
        }
        // If the process is killed, the system does not recreate the service on its own, and the
        // alarms held in memory are gone.
        return START_NOT_STICKY
    }

    private fun createAlarm(intent: Intent) {
        // Without a stop there is nothing to create; the service still stops if it has no other
        // work.
        val stop = intent.getParcelableExtra<Stop>(EXTRA_STOP) ?: return stopIfIdle()
        var alarmId = 1
        // Ids start at 1 and take the lowest free value: with alarms 1 and 3 running, the new
        // alarm gets 2.
        while (alarms[alarmId] != null) alarmId++
        BusNotificationChannel.AlarmMainChannel.createChannel(this)
        // A service started with startForegroundService must call startForeground soon after, so
        // this call comes before the alarm is built.
        startForeground(alarmId, BusNotificationChannel.AlarmMainChannel.createNotificationBuilder(this)
            .setSmallIcon(DrawableIds.icAlarmNotification)
            .setContentTitle(stop.stopName)
            .build())
        // A meters extra marks a get-off alarm. Its lon and lat extras fall back to the stop's own
        // coordinates.
        val alarm = if (intent.hasExtra(EXTRA_METERS)) {
            GetOffAlarm.create(this, alarmId, stop, intent.getDoubleExtra(EXTRA_LON, stop.lon),
                intent.getDoubleExtra(EXTRA_LAT, stop.lat), intent.getIntExtra(EXTRA_METERS, 0), notifier, this)
        } else {
            // The offset is in seconds, since scheduleGetOnAlarm multiplies minutes by 60: 5
            // minutes gives 300.
            GetOnAlarm.create(this, alarmId, stop, intent.getIntExtra(EXTRA_OFFSET, -1), notifier, this)
        }
        alarms.put(alarmId, alarm)
        alarm.start()
    }

    private fun cancelAlarm(alarmId: Int) {
        alarms[alarmId]?.stop()
        alarms.remove(alarmId)
        NotificationManagerCompat.from(this).cancel(alarmId)
        // after the caller is done: a triggered alarm cancels itself first, then may ring
        handler.post(::stopIfIdle)
    }

    /** Rings (sound and/or vibration, as the settings say) for the given seconds. */
    private fun remind(seconds: Int) {
        // Dropping earlier callbacks makes a new ring restart its timeout. It also drops any
        // stopIfIdle posted by cancelAlarm, but the timeout below runs the same check.
        handler.removeCallbacksAndMessages(null)
        ringing = true
        player.start()
        // For seconds = 30, the ring ends after 30000 ms, and the service then stops if no alarm
        // is left.
        handler.postDelayed({
            stopRinging()
            stopIfIdle()
        }, seconds * 1000L)
    }

    private fun stopRinging() {
        handler.removeCallbacksAndMessages(null)
        ringing = false
        player.stop()
    }

    private fun stopIfIdle() {
        // Both conditions must hold, because a ring outlives the alarm that started it and keeps
        // the service up until the ring ends.
        if (alarms.size() == 0 && !ringing) {
            // STOP_FOREGROUND_REMOVE also takes down the foreground notification.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onDestroy() {
        stopRinging()
        // Stops each alarm still held when the system destroys the service.
        for (i in 0 until alarms.size()) alarms.valueAt(i).stop()
        alarms.clear()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_ALARM_ID = "alarm_id"
        private const val EXTRA_STOP = "stop"
        private const val EXTRA_OFFSET = "offset"
        private const val EXTRA_LON = "lon"
        private const val EXTRA_LAT = "lat"
        private const val EXTRA_METERS = "meters"

        /**
         * The action is the AlarmAction's name, which onStartCommand dispatches on.
         */
        private fun intent(context: Context, action: AlarmAction, alarmId: Int) =
            Intent(context, AlarmService::class.java).setAction(action.name).putExtra(EXTRA_ALARM_ID, alarmId)

        /** What the alarm clock sends every 10 seconds to keep a get-on alarm polling. */
        fun createIntent(context: Context, alarmId: Int) = intent(context, AlarmAction.Update, alarmId)

        fun createCancelIntent(context: Context, alarmId: Int) = intent(context, AlarmAction.Cancel, alarmId)

        fun createRemindIntent(context: Context, alarmId: Int) = intent(context, AlarmAction.Speech, alarmId)

        /**
         * The notification id passed here equals the alarm id. This request ends a ring and
         * removes that notification.
         */
        fun createDeleteIntent(context: Context, notificationId: Int) =
            intent(context, AlarmAction.CancelRemind, notificationId)

        /** The alarm's notification opens the route screen at its stop. */
        fun createOpenIntent(context: Context, alarm: Alarm, isArrived: Boolean): Intent =
            Intent(context, RouteActivityV2::class.java).putExtra(EXTRA_STOP, alarm.stop)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or if (isArrived) Intent.FLAG_ACTIVITY_CLEAR_TOP else 0)

        /** minutes: how long before the bus comes it rings; -1: no alert, the countdown only. */
        fun scheduleGetOnAlarm(context: Context, stop: Stop, minutes: Int) {
            // The id extra is 0 because createAlarm chooses the id.
            ContextCompat.startForegroundService(context, intent(context, AlarmAction.Create, 0)
                .putExtra(EXTRA_STOP, stop).putExtra(EXTRA_OFFSET, minutes * 60))
        }

        fun scheduleGetOffAlarm(context: Context, stop: Stop, lon: Double, lat: Double, meters: Int) {
            ContextCompat.startForegroundService(context, intent(context, AlarmAction.Create, 0)
                .putExtra(EXTRA_STOP, stop).putExtra(EXTRA_LON, lon).putExtra(EXTRA_LAT, lat)
                .putExtra(EXTRA_METERS, meters))
        }
    }
}
