/*
 * Watches the device location and calls the listener's trigger callback when the device is within
 * the alert distance of a fixed coordinate. Location fixes arrive through a state flow tied to the
 * lifecycle owner, which onStart collects in a job. Each non-null fix either triggers the alarm or
 * publishes a distance summary, and repeated summaries are filtered against cachedText.
 */
package com.quatador.mobile.client.android.transit.bus.core.alarm

import android.content.Context
import android.location.Location
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.yahoo.mobile.client.share.logging.Log
import app.crash.CrashReporter
import app.extensions.launchSafely
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import app.location.LocationHelper
import app.res.ResourceIds
import app.transit.Stop

/**
 * An [Alarm] that tracks the device location and fires once it comes within
 * the alert distance of the target location.
 */
class GetOffAlarm(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    alarmId: Int,
    stop: Stop,
    private val longitude: Double,
    private val latitude: Double,
    private val alertDistance: Int
) : Alarm(context, lifecycleOwner, alarmId, stop) {
    private var job: Job? = null

    /**
     * Only the coordinates of this Location are used, as the target passed to distanceTo.
     */
    private val targetLocation = Location("")
        .also {
            it.latitude = latitude
            it.longitude = longitude
        }
    /**
     * Errors are logged and reported, and then the flow completes. WhileSubscribed keeps location
     * updates running only while a collector is active, and value stays null until the first fix
     * arrives.
     */
    private val locationFlow = LocationHelper
        .getLocationUpdates(true, "alarm", context)
        .catch { throwable ->
            Log.error("GetOffAlarm", "startLocationUpdate caught", throwable)
            CrashReporter.reportDelayed(throwable, 0L)
        }
        .map { it.asLocation() }
        .stateIn(lifecycleOwner.lifecycleScope, SharingStarted.WhileSubscribed(), null)

    /**
     * Returns -1 when no fix is known, which falls outside 0..alertDistance, so the alarm cannot
     * trigger before a fix arrives.
     */
    private fun distanceToTarget() = locationFlow.value?.distanceTo(targetLocation)?.toInt() ?: -1

    private fun handleLocation(location: Location?) {
        location?.let {
            val distance = distanceToTarget()
            when {
                // For example, with alertDistance 200, a distance of 150 triggers the alarm, while
                // 250 only publishes the summary. Each later fix inside the range triggers the
                // alarm again.
                distance in 0..alertDistance -> {
                    val summary = context.resources.getString(
                        ResourceIds.arrivingSummary,
                        LocationHelper.formatDistance(distance)
                    )
                    listener?.onAlarmTriggered(this, text, summary)
                }
                else -> publish(false)
            }
        }
    }

    override fun onStart() {
        // Cancelling the old job first stops a repeated start from leaving two collectors running.
        job?.cancel()
        job = lifecycleOwner.lifecycleScope.launchSafely {
            locationFlow.collect { handleLocation(it) }
        }
    }

    override fun onStop() {
        job?.cancel()
    }

    // Unless forced, listeners are only notified when the summary has changed.
    @Synchronized
    override fun publish(force: Boolean) {
        val summary = String.format(
            context.resources.getString(ResourceIds.distanceSummary),
            LocationHelper.formatDistance(distanceToTarget()),
            LocationHelper.formatDistance(alertDistance)
        )
        // A publish that is not forced does nothing when the summary is non-empty and unchanged.
        when {
            force -> {
                cachedText = summary
                listener?.onShowNotification(this, text, summary)
            }
            cachedText.isNullOrEmpty() -> {
                cachedText = summary
                listener?.onShowNotification(this, text, summary)
            }
            summary != cachedText -> {
                cachedText = summary
                listener?.onShowNotification(this, text, summary)
            }
        }
    }

    companion object {
        fun create(
            context: Context,
            alarmId: Int,
            stop: Stop,
            longitude: Double,
            latitude: Double,
            alertDistance: Int,
            listener: AlarmListener?,
            lifecycleOwner: LifecycleOwner,
        ): Alarm = GetOffAlarm(
            context,
            lifecycleOwner,
            alarmId,
            stop,
            longitude,
            latitude,
            alertDistance,
        ).also {
            // The listener is set after construction because it is not a constructor parameter.
            it.listener = listener
        }
    }
}
