/*
 * Measures how long the app takes to show its first screen after launch. It takes timestamps from
 * the Application start, from each activity's lifecycle callbacks and from the first global
 * layout, then sums the deltas on a background thread. The result goes to dataCallback, or to the
 * analytics tracker as a "cold_start_display" timed event. init must register the listener first,
 * and recordAppCreateTime must be called before recordColdStart, because canMeasure needs both app
 * times. Any pause, stop or destroy sets isBackgrounded and stops measuring.
 */
package app.perf

import analytics.AnalyticsParams
import analytics.OathAnalytics2 as AnalyticsTracker
import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import androidx.annotation.MainThread
import androidx.annotation.VisibleForTesting
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

@MainThread
object PerformanceUtil {
    /**
     * When non-null, this receives the total and the parameter map, and the analytics tracker is
     * skipped.
     */
    @JvmStatic
    var dataCallback: ((Long, Map<String, String?>?) -> Unit)? = null

    /**
     * Holds -1 until recordColdStart's background thread computes it.
     */
    private var coldStartDisplayTime: Long = -1
    /**
     * Holds the localClassName of the most recently resumed activity, reported under "activity".
     */
    private var activityName: String = ""

    /**
     * For the timestamps below, -1 means not yet recorded; canMeasure and the layout delta check
     * for it.
     */
    private var cpuElapsedTime: Long = -1
    private var processStartTime: Long = -1
    private var appStartTime: Long = -1
    private var appCreateTime: Long = -1
    private var triggerTime: Long = -1
    private var firstDrawTime: Long = -1
    private var lastEventTime: Long = -1
    /**
     * Becomes true if any activity is created more than 1500 ms after appCreateTime, and none of
     * the code here sets it back. A warm start leaves the process and Application phases out of
     * the total.
     */
    private var isWarmStart = false
    /**
     * None of the code here resets this flag, so once it is set canMeasure stays false.
     */
    private var isBackgrounded = false
    /**
     * Filled by measure and putCustomParam, and copied as strings into the report under the same
     * lock.
     */
    private var customParams: MutableMap<String, Any> = mutableMapOf()

    /**
     * Holds one entry per activity class, keyed by localClassName. mutableMapOf keeps insertion
     * order, and recordColdStart relies on that order for the first create time and the
     * resume-to-next-create gaps.
     */
    @JvmStatic
    var activityTimes: MutableMap<String?, ActivityLifeCycleTimes?> = mutableMapOf()
        private set

    @JvmStatic
    fun init(application: Application, appCreateTime: Long, cpuElapsedTime: Long) {
        // Only the first call records times and registers the listener; any later call turns
        // measurement off.
        if (appStartTime == -1L) {
            this.cpuElapsedTime = cpuElapsedTime
            try {
                // If reading fails, processStartTime stays -1. It is only reported and is not
                // added to the total.
                processStartTime = readProcessStartTime()
            } catch (e: Exception) {
            }

            // This is the Application start reference; appCreateDelta later subtracts it from the
            // time given to recordAppCreateTime.
            appStartTime = appCreateTime
            application.registerActivityLifecycleCallbacks(createLifecycleListener())
        } else {
            isBackgrounded = true
        }
    }

    @JvmStatic
    fun recordAppCreateTime(appCreateTime: Long) {
        this.appCreateTime = appCreateTime
    }

    @JvmStatic
    fun recordFirstDrawTime(firstDrawTime: Long) {
        this.firstDrawTime = firstDrawTime
    }

    @JvmStatic
    fun recordColdStart(triggerTime: Long, triggers: String) {
        if (!canMeasure()) return

        // This is set on the caller's thread before the worker starts, so a second call fails
        // canMeasure at once and onActivityResumed stops adding entries.
        this.triggerTime = triggerTime

        // compute and report on a background thread
        thread {
            try {
                var appCreateDelta = this.appCreateTime - this.appStartTime

                var coldStartCustomParamsMap: MutableMap<String, String> = mutableMapOf()
                var appCreateActCreateDelta: Long = 0
                var lastResumeTime: Long = -1
                var totalActCreateStartDelta: Long = 0
                var totalActStartResumeDelta: Long = 0
                var actResumeNextCreateDelta: Long = 0
                var firstActCreateTime: Long = 0

                synchronized(this) {
                    for ((key, value) in customParams) {
                        coldStartCustomParamsMap[key] = value.toString()
                    }

                    // Example: activity A is created at 1000, started at 1100 and resumed at 1200,
                    // and B runs at 1500, 1550 and 1600. That gives create-start 150, start-resume
                    // 150 and a gap of 300, with a trigger at 1800 adding a display delta of 200,
                    // for 800 in total.
                    for ((_, v) in activityTimes) {
                        val createTime: Long = v!!.createTime
                        val resumeTime: Long = v.resumeTime
                        val createDelta: Long = v.createDelta
                        val startDelta: Long = v.startDelta

                        totalActCreateStartDelta += createDelta
                        totalActStartResumeDelta += startDelta

                        // The first activity has no earlier resume, so gaps are counted only
                        // between consecutive entries.
                        if (lastResumeTime != -1L) {
                            actResumeNextCreateDelta+= createTime - lastResumeTime
                        }

                        lastResumeTime = resumeTime

                        // A value of 0 means unset, so this keeps the createTime of the first
                        // entry in insertion order.
                        if (firstActCreateTime == 0L) {
                            firstActCreateTime = createTime
                        }
                    }
                }

                val actResumeDisplayDelta = this.triggerTime - lastResumeTime
                // Reports -1 when no first layout was seen.
                val actResumeLayoutDelta = if (firstDrawTime == -1L) -1 else firstDrawTime - lastResumeTime;

                coldStartDisplayTime =
                    totalActCreateStartDelta + totalActStartResumeDelta + actResumeDisplayDelta + actResumeNextCreateDelta

                // A cold start also adds CPU time, the Application phase and the gap up to the
                // first activity's creation.
                if (!isWarmStart) {
                    appCreateActCreateDelta = firstActCreateTime - this.appCreateTime
                    coldStartDisplayTime += cpuElapsedTime + appCreateDelta + appCreateActCreateDelta
                }

                coldStartCustomParamsMap["activity"] = activityName
                coldStartCustomParamsMap["triggers"] = triggers
                coldStartCustomParamsMap["isWarmStart"] = isWarmStart.toString()
                coldStartCustomParamsMap["cpuElapsedTime"] = cpuElapsedTime.toString()
                coldStartCustomParamsMap["processStartTime"] = processStartTime.toString()
                coldStartCustomParamsMap["appCreateDelta"] = appCreateDelta.toString()
                coldStartCustomParamsMap["appCreateActCreateDelta"] =
                    appCreateActCreateDelta.toString()
                coldStartCustomParamsMap["actCreateStartDelta"] =
                    totalActCreateStartDelta.toString()
                coldStartCustomParamsMap["actStartResumeDelta"] =
                    totalActStartResumeDelta.toString()
                coldStartCustomParamsMap["actLastResumeNextCreateDelta"] =
                    actResumeNextCreateDelta.toString()
                coldStartCustomParamsMap["actResumeDisplayDelta"] =
                    actResumeDisplayDelta.toString()
                coldStartCustomParamsMap["actResumeLayoutDelta"] =
                    actResumeLayoutDelta.toString()

                // the whole map is also added as json under "data"
                var coldStartDataJsonString: String = Gson().toJson(coldStartCustomParamsMap)
                // The JSON is built before "data" is inserted, so it holds every other key but not
                // itself.
                coldStartCustomParamsMap["data"] = coldStartDataJsonString;

                Log.d("PerformanceUtil", "coldStartDisplayTime : $coldStartDisplayTime")
                Log.d("PerformanceUtil", "coldStartCustomParamsMap : $coldStartCustomParamsMap")
                // The callback takes precedence, and the tracker is used only when no callback is
                // set.
                if (dataCallback != null) {
                    dataCallback?.let {
                        it(coldStartDisplayTime, coldStartCustomParamsMap)
                    }
                } else {
                    val analyticsParams =
                        AnalyticsParams.createDefault().withCustomParams(coldStartCustomParamsMap)
                    AnalyticsTracker.trackTimedEvent(
                        "cold_start_display",
                        coldStartDisplayTime,
                        analyticsParams
                    )
                }
            } catch (e: Exception) {
                // Any failure while computing or reporting is only logged, and no event is sent.
                Log.d("PerformanceUtil", e.toString())
            }
        }
    }

    // times the block and stores its duration in ms as a custom param
    @JvmStatic
    fun measure(key: String, block: (() -> Unit)?) {
        // A null block records nothing.
        if (block != null) {
            val params: MutableMap<String, Any> = customParams
            // Wall-clock millis are used here, unlike the elapsedRealtime stamps elsewhere. A
            // repeated key overwrites the earlier duration.
            val startTime = System.currentTimeMillis()

            block()

            val duration = System.currentTimeMillis() - startTime
            synchronized(this) { params[key] = duration }
        }
    }

    @JvmStatic
    fun putCustomParam(key: String, value: Any) {
        synchronized(this) { customParams[key] = value }
    }

    @JvmStatic
    fun canMeasure(): Boolean {
        // Returns false once a trigger has been recorded, after backgrounding, or before both
        // appCreateTime and appStartTime are set.
        return if (triggerTime != -1L || isBackgrounded || appCreateTime == -1L || appStartTime == -1L) {
            false
        } else true
    }

    /**
     * The two boxes are shared by every activity and keep only the most recent create and start
     * timestamps, so overlapping lifecycles overwrite each other.
     */
    private fun createLifecycleListener(): Application.ActivityLifecycleCallbacks {
        val appCreateActCreateDelta = Ref.LongRef()
        appCreateActCreateDelta.element = -1

        val createStartDelta = Ref.LongRef()
        createStartDelta.element = -1

        return ActivityLifecycleListener(appCreateActCreateDelta, createStartDelta)
    }

    // process start time in clock ticks is read from /proc/self/stat and converted to elapsed realtime
    @Throws(IOException::class)
    private fun readProcessStartTime(): Long {
        val line =
            BufferedReader(FileReader("/proc/self/stat")).use { reader -> reader.readLine() }

        try {
            // Cutting at ") " skips the command name, which may contain spaces. Index 0 is then
            // ")", so index 20 is stat field 22, the process start time in clock ticks since boot.
            val startClockJiffies = line.substring(line.indexOf(") ")).split(" ".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()[20].toLong()
            val clockJiffyClass: Class<*>
            // The _SC_CLK_TCK constant is looked up reflectively, and sysconf on it gives ticks
            // per second.
            clockJiffyClass = try {
                Class.forName("android.system.OsConstants")
            } catch (e: ClassNotFoundException) {
                Class.forName("libcore.io.OsConstants")
            }
            val clockJiffiesPerSecond =
                clockJiffyClass.getField("_SC_CLK_TCK").getInt(null)

            val libcoreClass = Class.forName("libcore.io.Libcore")
            val os = libcoreClass.getField("os").get(null)
            val sysconf = os.javaClass.getMethod("sysconf", Int::class.javaPrimitiveType)
                .invoke(os, Integer.valueOf(clockJiffiesPerSecond)) as Long

            // The result is the process age in ms. For example, 500 ticks at 100 per second is
            // 5000 ms, and an elapsedRealtime of 12000 gives 7000. Multiplying before dividing
            // keeps precision.
            return SystemClock.elapsedRealtime() - startClockJiffies * 1000 / sysconf
        } catch (e: Exception) {
            // Parse and reflection failures surface as IOException, which init catches.
            throw IOException(e)
        }
    }

    /**
     * createDelta is the time from create to start, startDelta the time from start to resume, and
     * createTime and resumeTime are elapsedRealtime stamps.
     */
    @VisibleForTesting
    data class ActivityLifeCycleTimes (
         var createDelta: Long = 0,
         var startDelta: Long = 0,
         var createTime: Long = 0,
         var resumeTime: Long = 0
    );

    class ActivityLifecycleListener(
        private val appCreateActCreateDelta: Ref.LongRef,
        private val createStartDelta: Ref.LongRef,
    ) : Application.ActivityLifecycleCallbacks {
        class LayoutListener(private val contentView: View) : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself so that only the first layout of this content view
                // is recorded. A later activity's first layout overwrites firstDrawTime.
                contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                recordFirstDrawTime(SystemClock.elapsedRealtime())
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            appCreateActCreateDelta.element = SystemClock.elapsedRealtime()
            // The flag is sticky and is checked on every activity creation, not only the first.
            if (appCreateActCreateDelta.element - appCreateTime > 1500 && !isWarmStart) {
                isWarmStart = true
            }
            // The layout listener is attached only while a measurement is still pending.
            if (canMeasure()) {
                try {
                    val contentView =
                        activity.findViewById<View>(android.R.id.content)
                    if (contentView.viewTreeObserver
                            .isAlive
                    ) {
                        contentView.viewTreeObserver
                            .addOnGlobalLayoutListener(
                                LayoutListener(contentView)
                            )
                    }
                } catch (e: Exception) {
                    Log.d("PerformanceUtil", e.toString())
                }
            }
        }

        override fun onActivityStarted(activity: Activity) {
            createStartDelta.element = SystemClock.elapsedRealtime()
        }

        override fun onActivityResumed(activity: Activity) {
            val resumeTime =
                SystemClock.elapsedRealtime()

            // Both boxes hold the current activity's own create and start times, provided no other
            // activity's callbacks ran in between.
            val createDeltaFinal =
                createStartDelta.element - appCreateActCreateDelta.element
            val startDeltaFinal = resumeTime - createStartDelta.element

            // This name is updated on every resume, even after the trigger, so the report names
            // the latest resumed activity.
            activityName = activity.localClassName
            // Only the first resume of each activity class is recorded, and only before the
            // trigger and before any pause.
            if (triggerTime == -1L && !activityTimes.containsKey(activityName) && !isBackgrounded) {
                activityTimes[activityName] = ActivityLifeCycleTimes(
                    createDelta = createDeltaFinal,
                    startDelta = startDeltaFinal,
                    createTime = appCreateActCreateDelta.element,
                    resumeTime = resumeTime
                )
            }
        }

        override fun onActivityPaused(activity: Activity) {
            // Any pause, stop or destroy ends measurement for the rest of the process.
            isBackgrounded = true
        }

        override fun onActivityDestroyed(activity: Activity) {
            isBackgrounded = true
        }

        override fun onActivityStopped(activity: Activity) {
            isBackgrounded = true
        }

        override fun onActivitySaveInstanceState(
            activity: Activity,
            outState: Bundle
        ) {

        }
    }
}
