/*
 * Holds process-wide startup timing. recordAppStart sets the baseline that the duration and
 * no-content cold-start measurements subtract from, so it must run first. Times come from
 * SystemClock.elapsedRealtime, which keeps counting through deep sleep. The no-content cold start
 * goes to analytics once; scene, create-time and action timing are delegated to PerformanceUtil.
 */
package app.settings

import android.app.Application
import android.os.Process
import android.os.SystemClock
import analytics.AnalyticsParams
import analytics.OathAnalytics2 as AnalyticsTracker
import analytics.ColdStartType
import app.perf.PerformanceUtil
import com.yahoo.mobile.client.share.logging.Log

object StartupTracker {

    private val TAG = StartupTracker::class.java.simpleName

    /**
     * -1 means not yet recorded; the guards below test for values ≤ 0 or > 0.
     */
    private var appStartTime: Long = -1
    private var startupDuration: Long = -1
    private var contentStartTime: Long = -1
    private var coldStartNoContentTime: Long = -1

    fun recordAppStart() {
        appStartTime = SystemClock.elapsedRealtime()
        Log.debug(TAG, "ApplicationStartTime  = $appStartTime")
    }

    fun recordStartupDuration() {
        if (appStartTime > 0) {
            startupDuration = SystemClock.elapsedRealtime() - appStartTime
        }
    }

    fun trackAction(name: String, action: () -> Unit) {
        PerformanceUtil.measure("BusTracker-$name", action)
    }

    /**
     * Only the first call sets the content start, and later calls keep it.
     */
    fun markContentStart() {
        if (contentStartTime <= 0) {
            contentStartTime = SystemClock.elapsedRealtime()
        }
    }

    fun logColdStartNoContent() {
        // One-shot: once a positive duration is stored, later calls neither track nor log again.
        if (coldStartNoContentTime <= 0) {
            coldStartNoContentTime =
                SystemClock.elapsedRealtime() - appStartTime
            AnalyticsTracker.trackColdStart(
                ColdStartType.NO_CONTENT,
                coldStartNoContentTime,
                AnalyticsParams.createDefault()
            )
            Log.debug(
                TAG,
                "logColdStartNoContentTime  = $coldStartNoContentTime"
            )
        }
    }

    fun markReady() {
        PerformanceUtil.recordAppCreateTime(SystemClock.elapsedRealtime())
    }

    fun initMetrics(application: Application) {
        PerformanceUtil.init(application, SystemClock.elapsedRealtime(), Process.getElapsedCpuTime())
    }

    fun trackScene(scene: String) {
        PerformanceUtil.recordColdStart(SystemClock.elapsedRealtime(), scene)
        // Also flags in StopDialogResult that a scene has been tracked.
        StopDialogResult.markSceneTracked()
    }
}
