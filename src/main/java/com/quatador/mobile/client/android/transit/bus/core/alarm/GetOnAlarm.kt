/*
 * Follows the live arrival estimate for one stop and turns it into notification text, spoken
 * reminders and a trigger once the remaining time falls within a threshold. onStart starts
 * collecting a polled estimate flow and also starts a 10-second Timer. Each estimate passes
 * through onCountdownState into updateRemaining, which either calls the listener's trigger or
 * calls publish. When estimates stop arriving, the Timer ages remainingSeconds on its own; both
 * threads share the fields under this object's monitor. onStop cancels the collection, the Timer
 * and any system alarm, and onUpdate schedules that alarm.
 */
package com.quatador.mobile.client.android.transit.bus.core.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import estimation.BusEstimation
import estimation.EstimationChangePayload
import estimation.styledText
import app.extensions.launchSafely
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import usecase.FetchStopEstimationPeriodicallyUseCase
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import app.res.ResourceIds
import app.settings.AppSettings
import app.transit.Stop

class GetOnAlarm(context: Context, lifecycleOwner: LifecycleOwner, alarmId: Int, stop: Stop,
                 offset: Int): Alarm(context, lifecycleOwner, alarmId, stop) {

    /**
     * Compared with remainingSeconds in updateRemaining and shown divided by 60: offset 1 gives 60
     * and text "1"; a negative result turns off the trigger branch and the "(" suffix.
     */
    private val offsetMinutes = offset + 59
    /**
     * -1 means there is no usable estimate; publish shows minute text only for values from 0 to
     * 43200.
     */
    private var remainingSeconds = -1
    /**
     * Last positive estimate seen, so repeated identical estimates are ignored.
     */
    private var lastSeconds = -1
    private var lastUpdateTime = 0L
    private var countdownJob: Job? = null
    private var timer: Timer? = null

    /**
     * Polls this single stop every 10000 ms while the alarm runs (onStart to onStop) and holds null
     * until the first estimate arrives.
     */
    private val countdownState: StateFlow<EstimationChangePayload?> =
        CountdownFlow(FetchStopEstimationPeriodicallyUseCase().fetchEstimations(listOf(listOf(stop)), 10000L, null))
            .stateIn(lifecycleOwner.lifecycleScope, SharingStarted.WhileSubscribed(), null)

    companion object {
        // The listener is attached after construction, so it is null until this returns.
        fun create(context: Context, alarmId: Int, stop: Stop, offset: Int,
           listener: Alarm.AlarmListener?, lifecycleOwner: LifecycleOwner
        ): Alarm = GetOnAlarm(context, lifecycleOwner, alarmId, stop, offset).also { it.listener = listener }
    }

    /**
     * Asks the system to fire AlarmService 10000 ms from now. On Android 12 and later, nothing is
     * scheduled when exact alarms are not permitted.
     */
    private fun scheduleAlarmClock() {
        val alarmIntent = AlarmService.createIntent(context, alarmId)
        val pendingAlarm = PendingIntent.getService(context, alarmId, alarmIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)

        // The request code comes from the clock, so each call gets a distinct PendingIntent.
        val alarmShow = PendingIntent.getActivity(context,
            System.currentTimeMillis().toInt(), Intent(context, AlarmService::class.java),
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        val manager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val alarmClockInfo = AlarmManager.AlarmClockInfo(
            System.currentTimeMillis() + 10000, alarmShow)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if (manager.canScheduleExactAlarms()) {
                manager.setAlarmClock(alarmClockInfo, pendingAlarm)
            }
        } else {
            manager.setAlarmClock(alarmClockInfo, pendingAlarm)
        }
    }

    /**
     * Builds the PendingIntent with the same request code and intent as scheduleAlarmClock, so
     * AlarmManager can match it and cancel it.
     */
    private fun cancelAlarm() {
        val alarmIntent = AlarmService.createIntent(context, alarmId)
        val pendingAlarm = PendingIntent.getService(
            context,
            alarmId,
            alarmIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        val manager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            ?: return
        manager.cancel(pendingAlarm)
    }

    /**
     * Runs on both the collector coroutine and the Timer thread, so it holds the same monitor as
     * publish and the TimerTask.
     */
    @Synchronized
    private fun updateRemaining(remaining: Int) {
        remainingSeconds = remaining
        // Resets the Timer's two-minute staleness window.
        lastUpdateTime = System.currentTimeMillis()
        if (remainingSeconds < 0) {
            publish(false)
        } else if (offsetMinutes >= 0 && (remainingSeconds - offsetMinutes) <= 0){
            // Whole minutes rounded down: 150 seconds gives 2.
            val mins = (remainingSeconds / 60)
            val message =
                context.resources.getString(ResourceIds.countdownMessage, mins)
            listener?.onAlarmTriggered(this, text, message)
        } else {
            publish(false)
        }
    }

    /**
     * A null value means no estimate has arrived yet, and it is ignored.
     */
    private fun onCountdownState(value: EstimationChangePayload?) {
        val state = value ?: return
        if (state.remainingSeconds > 0) {
            if (lastSeconds == state.remainingSeconds) {
                return
            }
            lastSeconds = state.remainingSeconds

            // This skips the update when the Timer has already brought remainingSeconds to the
            // same value.
            if (lastSeconds != remainingSeconds) {
                updateRemaining(lastSeconds)
            }
        } else {
            // An estimate of zero or less marks the countdown as ended, and publish then falls
            // back to the status text.
            updateRemaining(-1)
        }
    }

    /**
     * Reduces each poll result to the estimate of the first bus in the first group, or null when
     * either list is empty.
     */
    private class CountdownFlow(
        private val source: Flow<List<List<BusEstimation>>>
    ) : Flow<EstimationChangePayload?> {
        override suspend fun collect(collector: FlowCollector<EstimationChangePayload?>) {
            source.collect(MapCollector(collector))
        }

        private class MapCollector(
            private val collector: FlowCollector<EstimationChangePayload?>
        ) : FlowCollector<List<List<BusEstimation>>> {
            override suspend fun emit(value: List<List<BusEstimation>>) {
                collector.emit(value.firstOrNull()?.firstOrNull()?.estimate)
            }
        }
    }

    private inner class CountdownCollector : FlowCollector<EstimationChangePayload?> {
        override suspend fun emit(value: EstimationChangePayload?) {
            onCountdownState(value)
        }
    }

    override fun onStart() {
        // The previous job and Timer are cancelled first so that repeated onStart calls do not
        // collect or tick twice.
        countdownJob?.cancel()
        countdownJob = lifecycleOwner.lifecycleScope.launchSafely {
            countdownState.collect(CountdownCollector())
        }
        // counts down locally when no new estimate has arrived for two minutes
        timer?.cancel()
        timer = Timer().also {
            it.scheduleAtFixedRate(object : TimerTask() {
                // Locks the same monitor as the @Synchronized methods, so updates from the Timer
                // and the collector never interleave.
                override fun run() = synchronized(this@GetOnAlarm) {
                    if (remainingSeconds >= 0) {
                        val updateDelta = (System.currentTimeMillis() - lastUpdateTime) / 1000
                        // Example: with 600 seconds remaining and the last update 130 s ago, the
                        // value becomes 470 and the window restarts, so the next subtraction comes
                        // only after another 120 s.
                        if (updateDelta >= 120) {
                            updateRemaining(remainingSeconds - updateDelta.toInt())
                        }
                    }
                }
            }, 0, 10000)
        }
    }

    override fun onStop() {
        countdownJob?.cancel()
        cancelAlarm()
        timer?.cancel()
        timer = null
    }

    override fun onUpdate() {
        scheduleAlarmClock()
    }

    @Synchronized
    override fun publish(force: Boolean) {
        val resources = context.resources

        var display: String = ""
        val speech: String
        // Minute text is used only from 0 to 12 hours; above 120 seconds the long templates are
        // chosen, otherwise the short ones.
        if (remainingSeconds <= (60 * 60 * 12) && remainingSeconds >= 0) {
            val minutes = remainingSeconds / 60
            val minutesText = resources.getString(ResourceIds.minutesText, minutes)
            val template =
                if (remainingSeconds > 120) ResourceIds.longRemind else ResourceIds.shortRemind
            val speechTemplate =
                if (remainingSeconds > 120) ResourceIds.longSpeech else ResourceIds.shortSpeech
            display =
                String.format(resources.getString(template), minutesText, (offsetMinutes / 60).toString())
            speech = String.format(resources.getString(speechTemplate), minutesText)
        } else {
            // Outside that range it shows the current estimate's status; with no estimate yet the
            // display stays empty.
            val value = countdownState.value
            if (value != null) {
                val status = value.styledText(context, AppSettings.isLargeText()).toString()
                display =
                    String.format(resources.getString(ResourceIds.statusFormat), status, (offsetMinutes / 60).toString())
            }
            speech = ""
        }

        // A negative offsetMinutes drops everything from the first "(" onward.
        if (offsetMinutes < 0) {
            val index = display.indexOf("(")
            if (index >= 0) {
                display = display.substring(0, index)
            }
        }

        // only update the text if it is stale
        if (force || display.isEmpty() || cachedText != display) {
            cachedText = display
            listener?.onShowNotification(this, text, display)
            if (remainingSeconds > 0) {
                listener?.onSpeech(this, speech)
            }
        }
    }
}
