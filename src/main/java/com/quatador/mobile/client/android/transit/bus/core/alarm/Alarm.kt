/*
 * Defines the lifecycle shared by stop-bound alarms: start runs onStart and then onUpdate, while
 * stop, update and refresh call the matching hooks. Subclasses report notifications, speech and
 * triggers through the listener.
 */
package com.quatador.mobile.client.android.transit.bus.core.alarm

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import app.transit.Stop

/**
 * An alarm bound to a stop that reports its state to an [AlarmListener].
 */
abstract class Alarm(
    protected val context: Context,
    protected val lifecycleOwner: LifecycleOwner,
    val alarmId: Int,
    val stop: Stop
) {
    interface AlarmListener {
        fun onShowNotification(alarm: Alarm, message: String, summary: String)
        fun onSpeech(alarm: Alarm, speech: String)
        fun onAlarmTriggered(alarm: Alarm, message: String, summary: String)
    }

    protected var listener: AlarmListener? = null
    /**
     * Subclasses can keep the last published summary here, so that an unchanged one can be
     * skipped.
     */
    protected var cachedText: String? = null
    protected val text: String by lazy {
        stop.routeName + ": " + stop.stopName + " (" + stop.pathName + ")"
    }

    protected abstract fun onStart()
    protected abstract fun onStop()
    protected open fun onUpdate() {}
    /**
     * By default a refresh publishes with force set, so the listener is notified even when nothing
     * has changed.
     */
    protected open fun onRefresh() = publish(true)

    protected abstract fun publish(force: Boolean)

    fun refresh() = onRefresh()

    fun start() {
        onStart()
        onUpdate()
    }

    fun stop() = onStop()

    fun update() = onUpdate()
}
