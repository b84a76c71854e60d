/*
 * Turns Android activity callbacks into app lifecycle events and sends each one to every Tracker
 * in stores. ActivityCallbacks is registered with the Application. It keeps the resumed-activity
 * count and the launching flag, and it calls onAppActive or onAppInactive on each resume or pause;
 * onAppStart is a separate entry point. APP_START, APP_ACT and APP_INACT are built through
 * SessionTracker, dispatched to the stores, then handed to the Observable observers, which include
 * SessionTracker from init. First-visit and first-activation timestamps created here are epoch
 * seconds kept in multi-process SharedPreferences, and reads fall back to other sources when a
 * value is missing.
 */
package analytics

import analytics.SnoopyTracker.LogLevel
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import androidx.annotation.VisibleForTesting
import java.util.Observable

/**
 * Context may be null. Then every SharedPreferences read and write is skipped, the device type
 * stays null and power-save mode reads false.
 */
internal class AppLifecycleTracker(private val stores: List<Tracker>, private val context: Context?,
                                   private val logLevel: LogLevel = LogLevel.YSNLogLevelNone):
    Observable() {

    /**
     * These are the strings getLifecycleState() returns; that method never picks UNKNOWN.
     */
    internal enum class AppState(private val value: String) {
        FOREGROUND("foreground"),
        BACKGROUND("background"),
        LAUNCHING("launching"),
        UNKNOWN("unknown");

        override fun toString(): String {
            return this.value
        }
    }

    /**
     * Each value is the event name passed to createEvent, and toString() returns the same string.
     */
    internal enum class LifecycleEvent(val value: String) {
        APP_START("app_start"),
        APP_STOP("app_stop"),
        APP_ACT("app_act"),
        APP_INACT("app_inact");

        override fun toString(): String {
            return this.value
        }
    }

    /**
     * Null when context is null, so getDeviceType() then returns null.
     */
    private var helper: EnvironmentDetector? = if (this.context != null) EnvironmentDetector(this.context) else null
    /**
     * True from construction until the first onActivityResumed, and it is never set back. While it
     * is true, getLifecycleState() reports launching whatever activityCount holds.
     */
    private var launching = true
    /**
     * Counts resumed minus paused activities. For example, resuming A gives 1; moving to B pauses
     * A (0) before B resumes (1), so isForeground() reads false between the two.
     */
    private var activityCount = 0
    /**
     * Holds the detectType() string, not a session id, and is filled once and then reused.
     */
    private var cachedSessionId: String? = null
    private val processName: String? = ReferrerUtils.readCurrentProcessName()
    /**
     * Starts true and is only recomputed in onAppStart, so app_act and app_inact events sent
     * before onAppStart report true.
     */
    private var appProcess = true

    /**
     * SessionTracker then receives every event passed to notifyEvent, after the stores have
     * received it.
     */
    init {
        this.addObserver(SessionTracker.getInstance())
    }

    /**
     * Returns false when context or the PowerManager is missing.
     */
    private fun isLowPowerMode(): Boolean {
        val powerManager = this.context?.getSystemService(Context.POWER_SERVICE) as PowerManager?

        return if (powerManager != null && powerManager.isPowerSaveMode()) true else false
    }

    /**
     * java.util.Observable ignores notifyObservers unless setChanged was called first, so each
     * event needs both lines.
     */
    private fun notifyEvent(event: YSNEvent) {
        this.setChanged()
        this.notifyObservers(event)
    }

    /**
     * Returns a fresh ActivityCallbacks on each call; all the state it touches lives in this
     * tracker.
     */
    fun createCallbacks(): ActivityCallbacks {
        return ActivityCallbacks()
    }

    /**
     * With no value stored, it copies the first-visit time in, so later calls return the same
     * value. If both are missing, -1 is saved and returned, and the copy is tried again on the
     * next call. With no context it logs and returns -1.
     */
    fun getAppFirstActTimestamp(): Long {
        var firstActTimestamp = -1L

        val sp: SharedPreferences? = this.context?.getSharedPreferences("appFirstAct", Context.MODE_MULTI_PROCESS)

        if (sp != null) {
            firstActTimestamp = sp.getLong("app_first_act_timestamp", -1L)

            if (firstActTimestamp == -1L) {
                firstActTimestamp = this.getFirstVisitTimestamp2()
                saveFirstActTimestamp(firstActTimestamp)
            }
        } else {
            this.logInvalidPrefs()
        }

        return firstActTimestamp
    }

    fun getLifecycleState(): String {
        val state: String

        if (this.launching) {
            state = AppState.LAUNCHING.toString()
        } else {
            state = if (this.isForeground()) {
                AppState.FOREGROUND.toString()
            } else {
                AppState.BACKGROUND.toString()
            }
        }

        return state
    }

    /**
     * The type is computed once. With no helper it returns null on every call and caches nothing.
     */
    fun getDeviceType(): String? {
        if (cachedSessionId == null) {
            helper?.let {
                cachedSessionId = it.detectType().toString()
            }
        }

        return cachedSessionId
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun getFirstVisitPrefs(): SharedPreferences? {
        return this.context?.getSharedPreferences("firstVisit", Context.MODE_MULTI_PROCESS)
    }

    /**
     * Returns -1 when the prefs are missing or no value was ever saved.
     */
    fun getFirstVisitTimestamp2(): Long {
        val firstVisitPrefs = this.getFirstVisitPrefs()

        if (firstVisitPrefs == null) {
            this.logInvalidPrefs()
            return -1L
        }

        return firstVisitPrefs.getLong("fvisitts", -1L)
    }

    /**
     * Callers pass getDeviceType() here. The value goes with the current lifecycle state to
     * SnoopyTracker.getContainerState.
     */
    fun buildSourceTag(sessionId: String?): String? {
        return SnoopyTracker.getContainerState(sessionId, this.getLifecycleState())
    }

    /**
     * Wrapper for Build.VERSION.SDK_INT.
     */
    fun getSdkVersion(): Int {
        return Build.VERSION.SDK_INT
    }

    /**
     * Called on every activity pause; the event carries only the two process properties.
     */
    fun onAppInactive() {
        val properties: MutableMap<String, Any?> = HashMap()

        properties["appproc"] = this.appProcess
        properties["procname"] = this.processName

        val event = SessionTracker.getInstance().createEvent(SnoopyTracker.EventType.LIFECYCLE, LifecycleEvent.APP_INACT.value,
            0, properties, null, false,
            this.getDeviceType(), this.buildSourceTag(this.getDeviceType()), "oathanalytics_android", SnoopyTracker.getInstance().nextEventId(), SnoopyTracker.EventCategory.LIFECYCLE, null)

        this.dispatch(event)

        this.notifyEvent(event)
    }

    fun onAppActive(trigger: SessionTrigger) {
        // Runs first so that app_first_act goes out before APP_ACT and the timestamp read below
        // sees the value just saved.
        this.sendFirstActIfNeeded()
        val properties: MutableMap<String, Any?> = HashMap()

        properties["appproc"] = this.appProcess
        properties["procname"] = this.processName
        // The trigger's fields are copied as they are, nulls included.
        properties["s_trig_type"] = trigger.getTriggerTypeName()
        properties["s_trig_name"] = trigger.sessionName
        properties["ya_s_trig_ncid"] = trigger.sessionId
        properties["ya_s_trig_ref_url"] = trigger.referrer
        properties["app_first_act_timestamp"] = this.getAppFirstActTimestamp()

        // The key is only added when power save is on; otherwise it is absent rather than false.
        if (this.isLowPowerMode()) {
            properties["low_power_mode"] = true
        }

        val event = SessionTracker.getInstance().createEvent(SnoopyTracker.EventType.LIFECYCLE, LifecycleEvent.APP_ACT.value,
            0, properties, null, false,
            this.getDeviceType(), this.buildSourceTag(this.getDeviceType()), "oathanalytics_android", SnoopyTracker.getInstance().nextEventId(), SnoopyTracker.EventCategory.LIFECYCLE, null)

        this.dispatch(event)

        this.notifyEvent(event)

        // If analytics is not yet enabled, the optional async start is skipped and an
        // oa_not_initialized event records this. The check runs again on each later activation.
        if (OathAnalytics.isEnabled) {
            if (OathAnalytics.comscoreEnabled && !OathAnalytics.comscoreStarted) {
                OathAnalytics.startComscoreAsync()
            }
        } else {
            val params: MutableMap<String, Any> = HashMap()
            params["error_message"] = "Analytics.enableComscore() skipped in YSNAppLifecycleEventGenerator due to potential race condition"
            SnoopyTracker.getInstance().logEvent("oa_not_initialized", 0L, SnoopyTracker.EventType.STANDARD, false, params, null, 3, "oathanalytics_android")
        }
    }

    fun onAppStart() {
        // Starts the snpy_event_seq_reset timed event before the first-visit lookup and APP_START.
        SnoopyTracker.getInstance().startTimedEvent("snpy_event_seq_reset", 0L, false, null, 2, "oathanalytics_android", null, SnoopyTracker.EventCategory.UNCATEGORIZED)

        val properties: MutableMap<String, Any?> = HashMap()

        // With no process name, appProcess keeps its value and neither key is added. Otherwise,
        // process "com.x:sync" compared with package "com.x" sets appProcess to false.
        this.processName?.let { processName ->
            properties["procname"] = processName

            this.appProcess = processName == this.context?.packageName

            properties["appproc"] = this.appProcess
        }

        // The lookup order is the own prefs, then Yi13nHolder.instance, then now in seconds; any
        // value of zero or less counts as missing. Only the last case sends app_install.
        var firstVisitTimestamp = getFirstVisitTimestamp2()
        if (firstVisitTimestamp <= 0) {
            firstVisitTimestamp = Yi13nHolder.instance.getFirstVisitTimestamp()

            if (firstVisitTimestamp <= 0) {
                // Milliseconds divided by 1000, so 5_000 ms becomes 5.
                firstVisitTimestamp = System.currentTimeMillis() / 1000

                if (this.logLevel.level >= LogLevel.YSNLogLevelBasic.level) {
                    EventLogger.logMessage("First Visit, Welcome! fvts = $firstVisitTimestamp")
                }

                // app_install uses the same properties map as APP_START below.
                this.dispatch(SessionTracker.getInstance().createEvent(SnoopyTracker.EventType.STANDARD, "app_install",
                    0, properties, null, false,
                    this.getDeviceType(), this.buildSourceTag(this.getDeviceType()), "oathanalytics_android", SnoopyTracker.getInstance().nextEventId(), SnoopyTracker.EventCategory.LIFECYCLE, null))
            }

            // Also saves a value found only in Yi13nHolder, so later starts read it from prefs.
            this.saveFirstVisitTimestamp(firstVisitTimestamp)
        }

        // On every start, each store gets the resolved first-visit time through recordScreen under
        // fvisitts.
        this.stores.forEach { tracker ->
            tracker.recordScreen("fvisitts", firstVisitTimestamp.toString())
        }

        val event = SessionTracker.getInstance().createEvent(SnoopyTracker.EventType.LIFECYCLE, LifecycleEvent.APP_START.value,
            0, properties, null, false,
            this.getDeviceType(), this.buildSourceTag(this.getDeviceType()), "oathanalytics_android", SnoopyTracker.getInstance().nextEventId(), SnoopyTracker.EventCategory.LIFECYCLE, null)

        this.dispatch(event)

        this.notifyEvent(event)
    }

    /**
     * Ignores launching; getLifecycleState() checks that flag first.
     */
    fun isForeground(): Boolean {
        return this.activityCount > 0
    }

    @VisibleForTesting
    fun sendFirstActIfNeeded() {
        val sp = context?.getSharedPreferences("appFirstAct", Context.MODE_MULTI_PROCESS)

        // firstact defaults to true, so app_first_act is sent on the first activation that has
        // working prefs. The flag is then cleared and the current time in seconds becomes the
        // first-activation time. Without prefs nothing happens and nothing is logged.
        if (sp != null && sp.getBoolean("firstact", true)) {
            this.dispatch(SessionTracker.getInstance().createEvent(SnoopyTracker.EventType.STANDARD, "app_first_act",
                0, null, null, false,
                this.getDeviceType(), this.buildSourceTag(this.getDeviceType()), "oathanalytics_android", SnoopyTracker.getInstance().nextEventId(), SnoopyTracker.EventCategory.LIFECYCLE, null))

            sp.edit().putBoolean("firstact", false).apply()
            saveFirstActTimestamp((System.currentTimeMillis() / 1000))
        }
    }

    @VisibleForTesting
    fun logInvalidPrefs() {
        // Silent at the default level None; it logs and sends invalid_prefs only at Basic or
        // above.
        if (this.logLevel.level >= LogLevel.YSNLogLevelBasic.level) {
            EventLogger.logMessage("Invalid SharedPreferences for FIRST_VISIT_TIMESTAMP")
            SnoopyTracker.getInstance().logEvent("invalid_prefs", 0L, SnoopyTracker.EventType.STANDARD, false, null, null, 3, "oathanalytics_android")
        }

    }

    fun saveFirstActTimestamp(timestamp: Long) {
        val sp = this.context?.getSharedPreferences("appFirstAct", Context.MODE_MULTI_PROCESS)

        if (sp != null) {
            // Overwrites any earlier value.
            sp.edit().putLong("app_first_act_timestamp", timestamp).apply()
        } else {
            this.logInvalidPrefs()
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun saveFirstVisitTimestamp(timestamp: Long) {
        // Zero and negative timestamps are dropped without logging.
        if (timestamp > 0) {
            val firstVisitPrefs = this.getFirstVisitPrefs()

            if (firstVisitPrefs != null) {
                firstVisitPrefs.edit().putLong("fvisitts", timestamp).apply()
            } else {
                this.logInvalidPrefs()
            }
        }
    }

    @VisibleForTesting
    fun dispatch(event: YSNEvent) {
        // Dispatches in list order; an empty stores list sends nothing.
        this.stores.forEach { tracker -> tracker.dispatch(event) }
    }

    inner class ActivityCallbacks: Application.ActivityLifecycleCallbacks {

        override fun onActivityPaused(activity: Activity) {
            // Each pause sends APP_INACT, even when another activity resumes right after.
            activityCount--
            onAppInactive()
        }

        override fun onActivityResumed(activity: Activity) {
            // Both updates happen before onAppActive, so the source tag built there reports
            // foreground rather than launching.
            launching = false
            activityCount++
            val trigger: SessionTrigger = SessionTrigger.fromActivity(activity)
            onAppActive(trigger)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // On API 29 and up, each created activity refreshes the ui_mode global param from the
            // application context.
            if (getSdkVersion() >= 29) {
                SnoopyTracker.getInstance().setGlobalParam("ui_mode", getUiModeName(activity.applicationContext))
            }
        }

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}

    }

    companion object {

        fun getUiModeName(context: Context?): String {
            val uiModeName: String

            if (context != null) {
                // Only the night bits of uiMode are compared. A null context or an unmatched value
                // gives "error".
                when (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_UNDEFINED -> uiModeName = "unknown"
                    Configuration.UI_MODE_NIGHT_NO -> uiModeName = "light"
                    Configuration.UI_MODE_NIGHT_YES -> uiModeName = "dark"
                    else -> uiModeName = "error"
                }
            } else {
                uiModeName = "error"
            }

            return uiModeName
        }

    }
}
