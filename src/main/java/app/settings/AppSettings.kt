package app.settings

import android.content.Context
import app.network.Environment2

/**
 * App-wide values settled at startup: the debug flag the application class is built with, the
 * build type that follows from it, and the region and language of this app.
 */
object AppSettings {

    private var debuggable = false

    private lateinit var appContext: Context

    /**
     * A debuggable application is a Debug build, any other a Release build.
     */
    val buildType: BuildType
        get() = if (debuggable) BuildType.Debug else BuildType.Release

    fun setDebuggable(debuggable: Boolean) {
        this.debuggable = debuggable
    }

    fun isDebuggable() = debuggable

    /**
     * The server environment picked in the settings; a Release build always uses Production, as
     * ServerUrls does.
     */
    fun getEnvironment(): Environment2 =
        if (buildType == BuildType.Release) Environment2.Production else SettingsHelper(appContext).apiEnvironmentValue

    /**
     * Seed of the request keys that SecurityUtils.combineHash makes. The servers' own seed is not
     * in the tree.
     */
    fun seed(): Long = 0L

    /**
     * Must run before the language checks below, which read the settings through this context.
     */
    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * This app is the Taiwan-wide variant (BusTrackerTaiwan), so the region never changes.
     */
    fun getCurrentRegion() = Region2.Taiwan

    fun isTaiwanRegion() = getCurrentRegion() == Region2.Taiwan

    fun isChineseLocale() = SettingsHelper(appContext).appLocale == SettingsHelper.AppLocale.Chinese

    /**
     * Any font size above Normal counts as large text.
     */
    fun isLargeText() = SettingsHelper(appContext).fontSizeValue != SettingsHelper.FontSize.Normal

    /**
     * No setting of this app turns the promotion pop-ups off, so they are never disabled.
     */
    fun isPromotionDisabled() = false

    /**
     * No setting hides the train amenities, so the schedule result always shows them.
     */
    fun isTrainAmenityEnabled() = true

    /**
     * No setting shortens the train type names, so the timetable shows two characters of each.
     */
    fun isShortNamesEnabled() = false
}
