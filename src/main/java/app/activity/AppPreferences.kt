/*
 * Keeps the app's persisted settings and one-time flags in Android SharedPreferences behind one
 * singleton. Most settings are private delegate instances bound to the default preferences file
 * and exposed as public `var` properties. A few settings live in separately named files reached
 * through `preferencesByName`: loyalty counters, permission-request flags, a tab index and
 * promotion prompt state. `ContextHolder.context` must be usable before the first read or write of
 * any of these. Every write in this object goes through `apply()`, which updates the in-memory
 * values at once and commits to disk in the background.
 */
package app.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.context.ContextHolder
import app.delegates.BooleanPrefsDelegate
import app.delegates.IntPrefsDelegate
import app.delegates.LongPrefsDelegate
import app.delegates.StringPrefsDelegate
import app.delegates.StringSetPreference
import java.util.HashSet

/**
 * Suppresses the lint warning for Android objects held in static fields. The object keeps a
 * `SharedPreferences` instance and reads the context from `ContextHolder` rather than storing it.
 */
@SuppressLint("StaticFieldLeak")

object AppPreferences {

    /**
     * Kotlin's default `lazy` is synchronized, so the default file is looked up once, on first
     * use, from whichever thread gets there first. If the initializer throws, for example because
     * the context is not ready, the next access tries again.
     */
    private val defaultPreferencesLazy: Lazy<SharedPreferences> = lazy {
        PreferenceManager.getDefaultSharedPreferences(ContextHolder.context)
    }
    /**
     * Each read goes through the `Lazy`, so declaring the delegates below does not by itself force
     * the preferences lookup.
     */
    private val defaultPreferences get() = defaultPreferencesLazy.value

    /**
     * The search histories are each stored as one string, with "" as the default when the key was
     * never written.
     */
    private val placeSearchHistoryDelegate = StringPrefsDelegate( { defaultPreferences }, "pref_key_place_search_history", "")
    private val routeSearchHistoryDelegate = StringPrefsDelegate( { defaultPreferences }, "pref_key_route_search_history", "")

    private val favoriteCountFiredDelegate = BooleanPrefsDelegate( { defaultPreferences }, "pref_key_favorite_count_fired", false)
    private val routeReportThanksDelegate = BooleanPrefsDelegate(
        { defaultPreferences },
        "pref_key_route_report_thank_showed",
        false
    )
    private val routeReportFeatureCueDelegate = BooleanPrefsDelegate(
        { defaultPreferences },
        "pref_key_route_report_feature_cue_showed",
        false
    )
    /**
     * The login-prompt delegates hold millisecond values that default to 0L when the key has never
     * been written.
     */
    private val dashboardLoginPromptDelegate = LongPrefsDelegate( { defaultPreferences }, "pref_key_dashboard_prompt_login_show_millis", 0L)
    private val haveSeenFavoriteWidgetPromptDelegate = BooleanPrefsDelegate(
        { defaultPreferences },
        "pref_key_have_user_seen_favorite_widget_prompt",
        false
    )
    private val haveSeenFavoriteWidgetPromptAfterEditDelegate = BooleanPrefsDelegate(
        { defaultPreferences },
        "pref_key_have_user_seen_favorite_widget_prompt_after_edit_favorite",
        false
    )
    private val haveSeenLoyaltyPlantIntroDelegate = BooleanPrefsDelegate(
        { defaultPreferences },
        "pref_key_have_user_seen_loyalty_plant_intro",
        false
    )
    private val haveSeenLoyaltyPlantPromptDelegate = BooleanPrefsDelegate(
        { defaultPreferences },
        "pref_key_have_user_seen_loyalty_plant_prompt",
        false
    )
    private val estimationLoginPromptDelegate = LongPrefsDelegate( { defaultPreferences }, "pref_key_prompt_login_show_millis", 0L)
    private val trackerLoginPromptDelegate = LongPrefsDelegate( { defaultPreferences }, "pref_key_tracker_prompt_login_show_millis", 0L)
    private val routeSearchLoginPromptDelegate = LongPrefsDelegate( { defaultPreferences }, "pref_key_route_search_prompt_login_show_millis", 0L)

    private val latestCompletedTreeIdDelegate = StringPrefsDelegate( { defaultPreferences }, "pref_key_latest_completed_tree_id", "")

    private val plantTreeFeatureCueDelegate = BooleanPrefsDelegate(
        { defaultPreferences },
        "pref_key_plant_tree_feature_cue_showed",
        false
    )
    private val plantTreeCheckIllustratedBookDelegate = BooleanPrefsDelegate(
        { defaultPreferences },
        "pref_key_plant_tree_collection_feature_cue_showed",
        false
    )

    /**
     * The default is a new empty `HashSet` passed to `StringSetPreference`.
     */
    private val plantTreeCollectionTreeSetDelegate = StringSetPreference({ defaultPreferences }, "pref_key_plant_tree_collection_tree_set", HashSet())
    private val plantTreeAllDoneDelegate = BooleanPrefsDelegate(
        { defaultPreferences },
        "pref_key_plant_tree_all_trees_done",
        false
    )
    private val routeV2TutorialCheckedDelegate = BooleanPrefsDelegate(
        { defaultPreferences },
        "pref_key_route_v2_check_tutorial",
        false
    )

    private val metroSwitchFeatureCueDelegate = BooleanPrefsDelegate(
        { defaultPreferences },
        "pref_key_metro_switch_feature_cue_showed",
        false
    )

    private val hasLogUserAppPreferenceDelegate = BooleanPrefsDelegate(
        { defaultPreferences },
        "pref_key_user_app_preference_log",
        false
    )
    // 資料遷移
    private val preferenceMigratedDelegate =  IntPrefsDelegate({defaultPreferences}, "pref_key_preference_migrated", 0)

    /**
     * These loyalty values come from their own named file. Each call to the lambda calls
     * `getSharedPreferences` again, and Android returns the cached instance for that name within
     * the process.
     */
    private val hasUserDoCheckInDelegate = BooleanPrefsDelegate( { preferencesByName("pref_name_loyalty_plant_pref") }, "pref_key_loyalty_plant_do_checkin", false)

    /**
     * Both notification counters are Ints that start at 0 when the key is absent.
     */
    private val loyaltyCheckInNotificationSentCountDelegate = IntPrefsDelegate( { preferencesByName("pref_name_loyalty_plant_pref") }, "pref_key_loyalty_plant_checkin_notification_sent_count", 0)
    private val loyaltyJoinNotificationSentCountDelegate = IntPrefsDelegate( { preferencesByName("pref_name_loyalty_plant_pref") }, "pref_key_loyalty_plant_join_notification_sent_count", 0)

    /**
     * The region string and the millisecond value beside it are separate keys, so writing one does
     * not update the other.
     */
    private val userRegionDelegate = StringPrefsDelegate( { defaultPreferences }, "pref_key_user_region", "")

    private val userRegionSaveMillisDelegate = LongPrefsDelegate( { defaultPreferences }, "pref_key_user_region_save_millis", 0L)

    private val enableEmbraceDelegate = BooleanPrefsDelegate( { defaultPreferences }, "pref_key_embrace_enable", false)

    private val trainSearchHistoryDelegate = StringPrefsDelegate( { defaultPreferences }, "pref_key_train_search", "")

    var userRegion by userRegionDelegate
    var userRegionSaveMillis by userRegionSaveMillisDelegate

    var enableEmbrace by enableEmbraceDelegate

    /**
     * A blank name selects the default file. `isBlank` also treats whitespace as blank, so
     * `preferencesByName("  ")` returns `defaultPreferences` rather than creating a file named
     * with spaces.
     */
    private fun preferencesByName(name: String): SharedPreferences {
        // I know when name is blank this function will get default, but if you call this function with {my-blah} for example,
        // context.getSharedPreferences will create it as empty shared preference, then you can not get what you want to get.
        return if (name.isBlank()) defaultPreferences else ContextHolder.context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    /**
     * Writes false under the given key. `isPermissionRequesting` for that key then reads false
     * until another write changes it.
     */
    fun resetPermissionRequest(key: String) {
        preferencesByName("permission_requesting")
            .edit()
            .putBoolean(key, false)
            .apply()
    }

    /**
     * A key that has never been written reads as true. The first call for a new key is therefore
     * true, and after `resetPermissionRequest(key)` it is false.
     */
    fun isPermissionRequesting(key: String): Boolean {
        return preferencesByName("permission_requesting")
            .getBoolean(key, true)
    }

    /**
     * Returns -1 when no index has been saved. That value is below any zero-based tab index, so an
     * unset value can be told apart from tab 0.
     */
    fun getMelmeNiaTabIndex(): Int {
        val prefs = preferencesByName("favorite")
        return prefs.getInt("AIRPORT_BUS_TAB_INDEX", -1)
    }

    fun setMelmeNiaTabIndex(value: Int) {
        val prefs = preferencesByName("favorite")
        prefs.edit().putInt("AIRPORT_BUS_TAB_INDEX", value).apply()
    }

    /**
     * Stored in the same "permission_requesting" file as the keys given to
     * `resetPermissionRequest` and `isPermissionRequesting`. Passing this key string to those
     * methods would read or overwrite this flag.
     */
    var neverAskFineLocationPermission: Boolean
        get() = preferencesByName("permission_requesting")
            .getBoolean("PREF_KEY_NEVER_CHECK_FINE_LOCATION_PERMISSION_AGAIN", false)
        set(value) = preferencesByName("permission_requesting")
            .edit()
            .putBoolean("PREF_KEY_NEVER_CHECK_FINE_LOCATION_PERMISSION_AGAIN", value)
            .apply()

    /**
     * Defaults to false. Its key differs from the location key in case as well as wording, and
     * SharedPreferences keys are case-sensitive.
     */
    var neverAskNotificationPermission: Boolean
        get() = preferencesByName("permission_requesting")
            .getBoolean("pref_key_never_check_notification_permission_again", false)
        set(value) = preferencesByName("permission_requesting")
            .edit()
            .putBoolean("pref_key_never_check_notification_permission_again", value)
            .apply()

    /**
     * Reads and writes on these properties go straight through the delegates declared above.
     */
    var routeSearchHistory by routeSearchHistoryDelegate

    var placeSearchHistory by placeSearchHistoryDelegate

    var favoriteCountFired by favoriteCountFiredDelegate

    /**
     * Both route-report flags default to false until set.
     */
    var routeReportThanksPopUpShowed by routeReportThanksDelegate
    var routeReportFeatureCueShowed by routeReportFeatureCueDelegate

    // milliseconds
    var dashboardLoginPromptMills by dashboardLoginPromptDelegate

    // milliseconds. 使用者最後一次看到登入提示的時間
    var estimationLoginPromptMills by estimationLoginPromptDelegate

    // 追蹤車的主頁面的登入提示
    var trackerLoginPromptMills by trackerLoginPromptDelegate
    /**
     * Like the other prompt times, this holds milliseconds and is 0 until first written.
     */
    var routeSearchLoginPromptMills by routeSearchLoginPromptDelegate

    /**
     * 使用者看到要儲存至我的最愛的提示
     */
    var haveSeenFavoriteWidgetPrompt by haveSeenFavoriteWidgetPromptDelegate
    /**
     * These three flags default to false in the default file.
     */
    var haveSeenFavoriteWidgetPromptAfterEditFavorite by haveSeenFavoriteWidgetPromptAfterEditDelegate
    var haveSeenLoyaltyPlantIntro by haveSeenLoyaltyPlantIntroDelegate
    var haveSeenLoyaltyPlantPrompt by haveSeenLoyaltyPlantPromptDelegate

    /**
     * Empty string when no tree ID has been saved.
     */
    var latestCompletedTreeId by latestCompletedTreeIdDelegate

    /**
     * Both plant-tree cue flags default to false.
     */
    var plantTreeFeatureCueShowed by plantTreeFeatureCueDelegate
    var plantTreeCheckIllustratedBookFeatureCueShowed by plantTreeCheckIllustratedBookDelegate
    /**
     * Exposes the string set stored under "pref_key_plant_tree_collection_tree_set".
     */
    var plantTreeCollectionTreeSet by plantTreeCollectionTreeSetDelegate
    /**
     * Defaults to false.
     */
    var plantTreeAllDone by plantTreeAllDoneDelegate

    /**
     * Defaults to false.
     */
    var routeV2TutorialChecked by routeV2TutorialCheckedDelegate

    /**
     * Defaults to false.
     */
    var metroSwitchFeatureCueShowed by metroSwitchFeatureCueDelegate

    /**
     * Defaults to false.
     */
    var hasLogUserAppPreference by hasLogUserAppPreferenceDelegate

    /**
     * Stored as an Int that reads 0 when the key has never been written.
     */
    var preferenceMigrated by preferenceMigratedDelegate

    /**
     * Read from the loyalty file, not the default one.
     */
    var hasUserDoCheckIn by hasUserDoCheckInDelegate

    /**
     * Both counters live in the loyalty file and start at 0.
     */
    var loyaltyCheckInNotificationSentCount by loyaltyCheckInNotificationSentCountDelegate
    var loyaltyJoinNotificationSentCount by loyaltyJoinNotificationSentCountDelegate
    /**
     * Stored as one string in the default file, with "" when absent.
     */
    var trainSearchHistory by trainSearchHistoryDelegate

    /**
     * Stores four values for each promotion and page pair in the "pref_name_app_prompt" file. Each
     * key joins the page name, the promotion name and a fixed suffix with underscores.
     */
    object PromotionPromptPrefs {
        /**
         * Puts the page name first, so pageName "home" with promotionName "spring" gives
         * "home_spring_exit_count".
         */
        private fun exitCountKey(promotionName: String, pageName: String) = "${pageName}_${promotionName}_exit_count"
        private fun lastCheckResetKeyName(promotionName: String, pageName: String) = "${pageName}_${promotionName}_last_check_reset_key"
        private fun lastSeenKey(promotionName: String, pageName: String) = "${pageName}_${promotionName}_last_seen"
        private fun resetKey(promotionName: String, pageName: String) = "${pageName}_${promotionName}_reset_key"

        /**
         * A getter rather than a stored field, so every call looks the file up through
         * `preferencesByName`.
         */
        private val promptPreferences: SharedPreferences
            get() = preferencesByName("pref_name_app_prompt")

        /**
         * Returns 0 for a pair that has never been saved.
         */
        fun getExitCount(promotionName: String, pageName: String): Int =
            promptPreferences.getInt(exitCountKey(promotionName, pageName), 0)

        /**
         * Returns null when nothing has been saved for the pair.
         */
        fun getLastCheckResetKey(promotionName: String, pageName: String): String? =
            promptPreferences.getString(lastCheckResetKeyName(promotionName, pageName), null)

        /**
         * Checks `contains` first so that a missing key gives null. A stored timestamp of 0
         * therefore still comes back as 0 and is not mistaken for "never seen".
         */
        fun getLastSeen(promotionName: String, pageName: String): Long? {
            val key = lastSeenKey(promotionName, pageName)
            return if (promptPreferences.contains(key)) promptPreferences.getLong(key, 0) else null
        }

        /**
         * Returns null when no reset key has been saved for the pair.
         */
        fun getResetKey(promotionName: String, pageName: String): String? =
            promptPreferences.getString(resetKey(promotionName, pageName), null)

        /**
         * Replaces the stored count. Nothing here adds to the previous value.
         */
        fun saveExitCount(promotionName: String, pageName: String, exitCount: Int) {
            promptPreferences.edit().putInt(exitCountKey(promotionName, pageName), exitCount).apply()
        }

        /**
         * Writes under the "_last_check_reset_key" suffix, a separate key from the one
         * `saveResetKey` uses.
         */
        fun saveLastCheckResetKey(promotionName: String, pageName: String, newKey: String) {
            promptPreferences.edit().putString(lastCheckResetKeyName(promotionName, pageName), newKey).apply()
        }

        /**
         * Writes the value as given. After this, `getLastSeen` returns it instead of null.
         */
        fun saveLastSeen(promotionName: String, pageName: String, lastSeen: Long) {
            val key = lastSeenKey(promotionName, pageName)
            promptPreferences.edit().putLong(key, lastSeen).apply()
        }

        /**
         * Overwrites any earlier reset key for the same promotion and page.
         */
        fun saveResetKey(promotionName: String, pageName: String, newResetKey: String) {
            promptPreferences.edit().putString(resetKey(promotionName, pageName), newResetKey).apply()
        }
    }

}
