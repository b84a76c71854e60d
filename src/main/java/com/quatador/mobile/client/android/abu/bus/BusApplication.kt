/*
 * Concrete application: starts metrics and telemetry before the base startup sequence, marks
 * readiness after it, and forces light mode.
 */
package com.quatador.mobile.client.android.abu.bus

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.internal.StabilityInferred
import app.settings.StartupTracker
import app.telemetry.Telemetry

@StabilityInferred(parameters = 1)
class BusApplication : BaseApplication(false) {

    override fun onCreate() {
        StartupTracker.initMetrics(this)
        Telemetry.init(this)
        super.onCreate()
        StartupTracker.markReady()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    /**
     * Supplies the name placed at the start of the user agent.
     */
    override val appName: String
        get() = "BusTrackerTaiwan"
}
