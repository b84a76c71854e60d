package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.media.RingtoneManager
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.R
import com.quatador.mobile.client.android.abu.bus.metro.MetroCityConfig
import com.quatador.mobile.client.android.abu.bus.stoptime.StopTimeCheckActivity
import app.delegates.BooleanPrefsDelegate
import delegates.EnumPrefsDelegate
import app.delegates.IntPrefsDelegate
import app.delegates.IntValueEnumPrefsDelegate
import delegates.IntValued
import delegates.Labeled
import app.delegates.LongPrefsDelegate
import app.delegates.StringPrefsDelegate
import app.delegates.StringValueEnumPrefsDelegate
import delegates.StringValued
import dispatch.DispatcherProvider
import io.HostEnvironment
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import metro.METRO_CITY_KHC
import metro.METRO_CITY_TPC

class SettingsHelper(private val context: Context) {

    /**
     * SupervisorJob keeps one failing refresh from cancelling the scope, so later preference
     * changes still reach their flows.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + DispatcherProvider.dispatcher())

    private val defaultPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    // Per preference key, refreshes the matching flow after the key has changed
    private val defaultPrefsJobs: MutableMap<String, suspend () -> Unit> = mutableMapOf()
    /**
     * Android keeps registered preference listeners only weakly, so holding this one in a field is
     * what keeps it working while this object lives. A key with no entry in the map is ignored,
     * either because its flow was never read or because no flow tracks it.
     */
    private val defaultPrefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        scope.launch { defaultPrefsJobs[key]?.invoke() }
    }
    private val settingsPrefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Same scheme as the default preferences, applied to the "settings" file.
     */
    private val settingsPrefsJobs: MutableMap<String, suspend () -> Unit> = mutableMapOf()
    private val settingsPrefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        scope.launch { settingsPrefsJobs[key]?.invoke() }
    }

    var autoUpdateOption: AutoUpdateOption by IntValueEnumPrefsDelegate(
        { defaultPrefs }, "pref_enable_autoupdate", AutoUpdateOption.Enabled
    )
    /**
     * The refresh job is put in the map only when the flow is first read. Earlier changes are not
     * lost, because the flow starts from the stored value at that moment. Refreshes arrive only
     * between registerListeners and unregisterListeners.
     */
    private val autoUpdateOptionMutableFlow: MutableStateFlow<AutoUpdateOption> by lazy {
        val flow = MutableStateFlow(autoUpdateOption)
        // This map key must match the delegate's key literal exactly, or the flow never updates.
        // That includes spellings such as "pref_api_enviroment" and "speech_volumn". A StateFlow
        // drops an emit equal to its current value.
        defaultPrefsJobs["pref_enable_autoupdate"] = { flow.emit(autoUpdateOption) }
        flow
    }
    val autoUpdateOptionFlow: StateFlow<AutoUpdateOption> by lazy { autoUpdateOptionMutableFlow }

    var isIncrementUpdateEnabled: Boolean by BooleanPrefsDelegate(
        { defaultPrefs }, "pref_enable_increment_update", false
    )
    private val incrementUpdateEnabledMutableFlow: MutableStateFlow<Boolean> by lazy {
        val flow = MutableStateFlow(isIncrementUpdateEnabled)
        defaultPrefsJobs["pref_enable_increment_update"] = { flow.emit(isIncrementUpdateEnabled) }
        flow
    }
    val incrementUpdateEnabledFlow: StateFlow<Boolean> by lazy { incrementUpdateEnabledMutableFlow }

    var isSimpleMode: Boolean by BooleanPrefsDelegate({ defaultPrefs }, "pref_dashboard_simple", false)
    private val simpleModeMutableFlow: MutableStateFlow<Boolean> by lazy {
        val flow = MutableStateFlow(isSimpleMode)
        defaultPrefsJobs["pref_dashboard_simple"] = { flow.emit(isSimpleMode) }
        flow
    }
    val simpleModeFlow: StateFlow<Boolean> by lazy { simpleModeMutableFlow }

    var locale: AppLocale by IntValueEnumPrefsDelegate({ defaultPrefs }, "pref_app_locale", getDefaultAppLocale())
    private val localeMutableFlow: MutableStateFlow<AppLocale> by lazy {
        val flow = MutableStateFlow(locale)
        defaultPrefsJobs["pref_app_locale"] = { flow.emit(locale) }
        flow
    }
    val localeFlow: StateFlow<AppLocale> by lazy { localeMutableFlow }

    var appFontSize: AppFontSize by IntValueEnumPrefsDelegate({ defaultPrefs }, "pref_font_size", AppFontSize.Normal)
    private val appFontSizeMutableFlow: MutableStateFlow<AppFontSize> by lazy {
        val flow = MutableStateFlow(appFontSize)
        defaultPrefsJobs["pref_font_size"] = { flow.emit(appFontSize) }
        flow
    }
    val appFontSizeFlow: StateFlow<AppFontSize> by lazy { appFontSizeMutableFlow }

    var isLockScreen: Boolean by BooleanPrefsDelegate({ defaultPrefs }, "pref_lock_screen", true)
    private val lockScreenMutableFlow: MutableStateFlow<Boolean> by lazy {
        val flow = MutableStateFlow(isLockScreen)
        defaultPrefsJobs["pref_lock_screen"] = { flow.emit(isLockScreen) }
        flow
    }
    val lockScreenFlow: StateFlow<Boolean> by lazy { lockScreenMutableFlow }

    var alarmType: AlarmType by IntValueEnumPrefsDelegate({ defaultPrefs }, "pref_alarm_type", AlarmType.Ringtone)
    private val alarmTypeMutableFlow: MutableStateFlow<AlarmType> by lazy {
        val flow = MutableStateFlow(alarmType)
        defaultPrefsJobs["pref_alarm_type"] = { flow.emit(alarmType) }
        flow
    }
    val alarmTypeFlow: StateFlow<AlarmType> by lazy { alarmTypeMutableFlow }

    var alarmDuration: AlarmDuration by IntValueEnumPrefsDelegate(
        { defaultPrefs }, "pref_alarm_duration", AlarmDuration.TwentySeconds
    )
    private val alarmDurationMutableFlow: MutableStateFlow<AlarmDuration> by lazy {
        val flow = MutableStateFlow(alarmDuration)
        defaultPrefsJobs["pref_alarm_duration"] = { flow.emit(alarmDuration) }
        flow
    }
    val alarmDurationFlow: StateFlow<AlarmDuration> by lazy { alarmDurationMutableFlow }

    var updateFrequency: UpdateFrequency by IntValueEnumPrefsDelegate(
        { defaultPrefs }, "pref_frequency", UpdateFrequency.TwentySeconds
    )
    private val updateFrequencyMutableFlow: MutableStateFlow<UpdateFrequency> by lazy {
        val flow = MutableStateFlow(updateFrequency)
        defaultPrefsJobs["pref_frequency"] = { flow.emit(updateFrequency) }
        flow
    }
    val updateFrequencyFlow: StateFlow<UpdateFrequency> by lazy { updateFrequencyMutableFlow }

    var retryInterval: RetryInterval by IntValueEnumPrefsDelegate(
        { defaultPrefs }, "pref_retry", RetryInterval.OneSecond
    )
    private val retryIntervalMutableFlow: MutableStateFlow<RetryInterval> by lazy {
        val flow = MutableStateFlow(retryInterval)
        defaultPrefsJobs["pref_retry"] = { flow.emit(retryInterval) }
        flow
    }
    val retryIntervalFlow: StateFlow<RetryInterval> by lazy { retryIntervalMutableFlow }

    var apiEnvironment: HostEnvironment by StringValueEnumPrefsDelegate(
        { defaultPrefs }, "pref_api_enviroment", HostEnvironment.Production
    )
    private val apiEnvironmentMutableFlow: MutableStateFlow<HostEnvironment> by lazy {
        val flow = MutableStateFlow(apiEnvironment)
        defaultPrefsJobs["pref_api_enviroment"] = { flow.emit(apiEnvironment) }
        flow
    }
    val apiEnvironmentFlow: StateFlow<HostEnvironment> by lazy { apiEnvironmentMutableFlow }

    var isNotificationBreakingEnabled: Boolean by BooleanPrefsDelegate(
        { defaultPrefs }, "pref_notification_breaking", true
    )
    private val notificationBreakingEnabledMutableFlow: MutableStateFlow<Boolean> by lazy {
        val flow = MutableStateFlow(isNotificationBreakingEnabled)
        defaultPrefsJobs["pref_notification_breaking"] = { flow.emit(isNotificationBreakingEnabled) }
        flow
    }
    val notificationBreakingEnabledFlow: StateFlow<Boolean> by lazy { notificationBreakingEnabledMutableFlow }

    var isNotificationOperationEnabled: Boolean by BooleanPrefsDelegate(
        { defaultPrefs }, "pref_notification_operation", false
    )
    private val notificationOperationEnabledMutableFlow: MutableStateFlow<Boolean> by lazy {
        val flow = MutableStateFlow(isNotificationOperationEnabled)
        defaultPrefsJobs["pref_notification_operation"] = { flow.emit(isNotificationOperationEnabled) }
        flow
    }
    val notificationOperationEnabledFlow: StateFlow<Boolean> by lazy { notificationOperationEnabledMutableFlow }

    var isNotificationLoyaltyPlantEnabled: Boolean by BooleanPrefsDelegate(
        { defaultPrefs }, "pref_notification_loyalty_plant", true
    )
    private val notificationLoyaltyPlantEnabledMutableFlow: MutableStateFlow<Boolean> by lazy {
        val flow = MutableStateFlow(isNotificationLoyaltyPlantEnabled)
        defaultPrefsJobs["pref_notification_loyalty_plant"] = { flow.emit(isNotificationLoyaltyPlantEnabled) }
        flow
    }
    val notificationLoyaltyPlantEnabledFlow: StateFlow<Boolean> by lazy {
        notificationLoyaltyPlantEnabledMutableFlow
    }

    var isNotificationDebugEnabled: Boolean by BooleanPrefsDelegate(
        { defaultPrefs }, "pref_notification_debug", false
    )
    private val notificationDebugEnabledMutableFlow: MutableStateFlow<Boolean> by lazy {
        val flow = MutableStateFlow(isNotificationDebugEnabled)
        defaultPrefsJobs["pref_notification_debug"] = { flow.emit(isNotificationDebugEnabled) }
        flow
    }
    val notificationDebugEnabledFlow: StateFlow<Boolean> by lazy { notificationDebugEnabledMutableFlow }

    /**
     * No flow tracks this value. It is written here only by scheduleNextUpdate and removed by
     * clearNextUpdateDate.
     */
    var nextUpdateDateTimeMillis: Long by LongPrefsDelegate({ settingsPrefs }, "sets_next_update_date", 0L)
        private set

    var lastUpdateVersion: Int by IntPrefsDelegate({ settingsPrefs }, "sets_last_update_version", 0)
    private val lastUpdateVersionMutableFlow: MutableStateFlow<Int> by lazy {
        val flow = MutableStateFlow(lastUpdateVersion)
        settingsPrefsJobs["sets_last_update_version"] = { flow.emit(lastUpdateVersion) }
        flow
    }
    val lastUpdateVersionFlow: StateFlow<Int> by lazy { lastUpdateVersionMutableFlow }

    var lastGetOnAlarmMinutes: Int by IntPrefsDelegate({ settingsPrefs }, "sets_last_geton_minutes", 2)

    var lastGetOffAlarmMeters: Int by IntPrefsDelegate({ settingsPrefs }, "sets_last_getoff_meters", 500)

    var currentDbLang: AppLocale by StringValueEnumPrefsDelegate(
        { settingsPrefs }, "sets_current_db_lang", AppLocale.Chinese
    )

    var providersFilter: String by StringPrefsDelegate({ settingsPrefs }, "pref_providers_filter", "")

    var metroCity: String by StringPrefsDelegate({ settingsPrefs }, "pref_metro_city", getDefaultMetroCity())

    var bikeMapDisplayLayer: BikeMapDisplayLayer by EnumPrefsDelegate(
        { settingsPrefs }, "pref_bike_display_type", BikeMapDisplayLayer.Normal
    )
    private val bikeMapDisplayLayerMutableFlow: MutableStateFlow<BikeMapDisplayLayer> by lazy {
        val flow = MutableStateFlow(bikeMapDisplayLayer)
        settingsPrefsJobs["pref_bike_display_type"] = { flow.emit(bikeMapDisplayLayer) }
        flow
    }
    val bikeMapDisplayLayerFlow: StateFlow<BikeMapDisplayLayer> by lazy { bikeMapDisplayLayerMutableFlow }

    var bikeStationDisplay: BikeStationDisplay by EnumPrefsDelegate(
        { settingsPrefs }, "pref_bike_display_layer", BikeStationDisplay.Occupied
    )
    private val bikeStationDisplayMutableFlow: MutableStateFlow<BikeStationDisplay> by lazy {
        val flow = MutableStateFlow(bikeStationDisplay)
        settingsPrefsJobs["pref_bike_display_layer"] = { flow.emit(bikeStationDisplay) }
        flow
    }
    val bikeStationDisplayFlow: StateFlow<BikeStationDisplay> by lazy { bikeStationDisplayMutableFlow }

    /**
     * Defaults to -1. getSpeechVolumeOrDefault reads the same key with a caller-chosen default,
     * and saveSpeechVolume writes it, which refreshes this flow once it exists.
     */
    private val speechVolume: Int by IntPrefsDelegate({ settingsPrefs }, "speech_volumn", -1)
    private val speechVolumeMutableFlow: MutableStateFlow<Int> by lazy {
        val flow = MutableStateFlow(speechVolume)
        settingsPrefsJobs["speech_volumn"] = { flow.emit(speechVolume) }
        flow
    }
    val speechVolumeFlow: StateFlow<Int> by lazy { speechVolumeMutableFlow.asStateFlow() }

    var speechMode: StopTimeCheckActivity.Options by EnumPrefsDelegate(
        { settingsPrefs }, "speech_options_mode", StopTimeCheckActivity.Options.WHEN_CHANGED
    )
    private val speechModeMutableFlow: MutableStateFlow<StopTimeCheckActivity.Options> by lazy {
        val flow = MutableStateFlow(speechMode)
        settingsPrefsJobs["speech_options_mode"] = { flow.emit(speechMode) }
        flow
    }
    val speechModeFlow: StateFlow<StopTimeCheckActivity.Options> by lazy { speechModeMutableFlow.asStateFlow() }

    /**
     * The default color is resolved once, when this object is built. hasCustomAppColors resolves
     * the resource again each time it compares.
     */
    var appColorDark: Int by IntPrefsDelegate({ settingsPrefs }, "pref_app_color_dark", getAppColorDarkValue())
    private val appColorDarkStateFlow: StateFlow<Int> by lazy {
        val flow = MutableStateFlow(appColorDark)
        settingsPrefsJobs["pref_app_color_dark"] = { flow.emit(appColorDark) }
        flow
    }
    val appColorDarkFlow: StateFlow<Int> by lazy { appColorDarkStateFlow }

    var appColorLight: Int by IntPrefsDelegate({ settingsPrefs }, "pref_app_color_light", getAppColorLightValue())
    private val appColorLightStateFlow: StateFlow<Int> by lazy {
        val flow = MutableStateFlow(appColorLight)
        settingsPrefsJobs["pref_app_color_light"] = { flow.emit(appColorLight) }
        flow
    }
    val appColorLightFlow: StateFlow<Int> by lazy { appColorLightStateFlow }

    /**
     * The default ringtone URI is also computed once, at construction.
     */
    var alarmServiceRingtone: String by StringPrefsDelegate(
        { settingsPrefs }, "pref_alarm_ringtone", getDefaultRingtoneUri()
    )
    private val alarmServiceRingtoneMutableFlow: MutableStateFlow<String> by lazy {
        val flow = MutableStateFlow(alarmServiceRingtone)
        settingsPrefsJobs["pref_alarm_ringtone"] = { flow.emit(alarmServiceRingtone) }
        flow
    }
    val alarmServiceRingtoneFlow: StateFlow<String> by lazy { alarmServiceRingtoneMutableFlow }

    private fun getAppColorDarkValue() = ContextCompat.getColor(context, R.color.default_app_color_dark)

    private fun getAppColorLightValue() = ContextCompat.getColor(context, R.color.default_app_color_light)

    private fun getDefaultRingtoneUri(): String =
        RingtoneManager.getDefaultUri(4).toString()

    private fun getDefaultMetroCity(): String = context.resources.getString(R.string.default_metro_city)

    // Locale whose intValue matches the integer resource, Chinese if none matches
    fun getDefaultAppLocale(): AppLocale {
        // For example, a resource value of 1 gives English, and 5 gives Chinese because no entry
        // matches.
        val anInt = context.resources.getInteger(R.integer.default_app_locale)
        return AppLocale.values().find { it.intValue == anInt } ?: AppLocale.Chinese
    }

    /**
     * Removing the keys fires the settings listener, so any color flow already created re-emits.
     */
    fun clearAppColors() {
        settingsPrefs.edit()
            .remove("pref_app_color_dark")
            .remove("pref_app_color_light")
            .apply()
    }

    fun clearNextUpdateDate() {
        settingsPrefs.edit().remove("sets_next_update_date").apply()
    }

    fun hasCustomAppColors(): Boolean {
        // True if either color differs from its resource color.
        return appColorDark != getAppColorDarkValue() ||
                appColorLight != getAppColorLightValue()
    }

    fun hasAppLocalePref(): Boolean {
        // True once a value has been written, even if it equals the default. This separates an
        // explicit choice from the fallback.
        return defaultPrefs.contains("pref_app_locale")
    }

    /**
     * The key is the prefix followed directly by the index, so index 2 gives "pref_alarm_speech2".
     * saveAlarmSpeech builds the same key.
     */
    fun isAlarmSpeechEnabled(alarmIndex: Int) =
        settingsPrefs.getBoolean("pref_alarm_speech$alarmIndex", false)

    fun getSpeechVolumeOrDefault(defaultValue: Int) =
        settingsPrefs.getInt("speech_volumn", defaultValue)

    /**
     * Returns 3 when the city has no stored value.
     */
    fun getMetroDisplayType(city: String) =
        settingsPrefs.getInt(metroDisplayTypeKey(city), 3)

    fun getMetroDisplayTypeV2(city: String): String {
        // Returns "" when unset. The elvis operator covers the nullable platform return.
        return settingsPrefs.getString(metroDisplayTypeV2Key(city), "") ?: ""
    }

    fun getMetroUpdateDate(city: String) =
        settingsPrefs.getLong("pref_metro_update_date_$city", 0L)

    private fun metroDisplayTypeKey(city: String): String {
        return "pref_metro_display_type_$city"
    }

    private fun metroDisplayTypeV2Key(city: String): String {
        return "pref_metro_display_type_v2_$city"
    }

    /**
     * Call this before relying on any flow. Each call should be paired with unregisterListeners.
     */
    fun registerListeners() {
        defaultPrefs.registerOnSharedPreferenceChangeListener(defaultPrefsListener)
        settingsPrefs.registerOnSharedPreferenceChangeListener(settingsPrefsListener)
    }

    fun unregisterListeners() {
        defaultPrefs.unregisterOnSharedPreferenceChangeListener(defaultPrefsListener)
        settingsPrefs.unregisterOnSharedPreferenceChangeListener(settingsPrefsListener)
    }

    fun scheduleNextUpdate() {
        // Math.random() is in [0, 1), so this gives 3600..7199 seconds, which is one to two hours
        // ahead. For example, 0.5 gives 5400 s, or 90 minutes.
        val horizonTime = (Math.random() * 3600).toInt() + 3600
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.SECOND, horizonTime)
        val millis = calendar.timeInMillis
        // Stores epoch milliseconds. The calendar's time zone does not change this value.
        nextUpdateDateTimeMillis = millis
    }

    fun saveMetroDisplayType(display: MetroCityConfig) {
        settingsPrefs.edit().putString(metroDisplayTypeV2Key(display.city), display.typeName).apply()
    }

    fun saveMetroUpdateDate(city: String, value: Long) {
        settingsPrefs.edit().putLong("pref_metro_update_date_$city", value).apply()
    }

    fun saveSpeechVolume(value: Int) {
        settingsPrefs.edit().putInt("speech_volumn", value).apply()
    }

    fun saveAlarmSpeech(enabled: Boolean, alarmIndex: Int) {
        settingsPrefs.edit().putBoolean("pref_alarm_speech" + alarmIndex, enabled).apply()
    }

    /**
     * apply() updates the in-memory values at once, so a second toggle right after this one reads
     * the first toggle's result.
     */
    fun toggleAlarmSpeech(alarmIndex: Int) {
        saveAlarmSpeech(!isAlarmSpeechEnabled(alarmIndex), alarmIndex)
    }

    // Moves the old int display types to the v2 string form and drops the old keys
    fun migrateMetroDisplayPrefs() {
        val prefs = settingsPrefs
        var cityId: String
        var value: Int

        // Each city is migrated on its own. One city's missing key does not stop the other.
        cityId = METRO_CITY_KHC
        // The contains check limits migration to keys still in the old form. After the removal,
        // later calls skip this city, and the default of 3 is never used here.
        if (prefs.contains(metroDisplayTypeKey(cityId))) {
            // Old value 4 is stored as 0
            value = getMetroDisplayType(cityId)
            if (value == 4) {
                value = 0
            }
            saveMetroDisplayType(MetroCityConfig.fromKhcLegacyType(value))
            // The old key is removed only after the v2 value has been queued. Both edits use
            // apply(), in this order.
            prefs.edit().remove(metroDisplayTypeKey(cityId)).apply()
        }

        cityId = METRO_CITY_TPC
        // The same pattern as above, but for TPC the old value 1, not 4, collapses to 0.
        if (prefs.contains(metroDisplayTypeKey(cityId))) {
            // Old value 1 is stored as 0
            value = getMetroDisplayType(cityId)
            if (value == 1) {
                value = 0
            }
            saveMetroDisplayType(MetroCityConfig.fromTpcLegacyType(value))
            prefs.edit().remove(metroDisplayTypeKey(cityId)).apply()
        }
    }

    companion object {}

    enum class AlarmDuration(
        override val intValue: Int,
        override val label: (Context) -> String
    ) : IntValued, Labeled {
        TenSeconds(10, { it.getString(R.string.alarm_duration_ten_seconds) }),
        TwentySeconds(20, { it.getString(R.string.alarm_duration_twenty_seconds) }),
        ThirtySeconds(30, { it.getString(R.string.alarm_duration_thirty_seconds) }),
        FortySeconds(40, { it.getString(R.string.alarm_duration_forty_seconds) }),
        FiftySeconds(50, { it.getString(R.string.alarm_duration_fifty_seconds) }),
        SixtySeconds(60, { it.getString(R.string.alarm_duration_sixty_seconds) });

        /**
         * For example, TwentySeconds gives 20 * 1000 = 20000 ms.
         */
        val millis: Long = intValue * 1000L

        val seconds: Int = intValue
    }

    enum class AlarmType(
        override val intValue: Int,
        override val label: (Context) -> String
    ) : IntValued, Labeled {
        Ringtone(intValue = 0, label = { it.getString(R.string.alarm_type_ringtone) }),
        Vibrate(intValue = 1, label = { it.getString(R.string.alarm_type_vibrate) }),
        RingtoneAndVibrate(intValue = 2, label = { it.getString(R.string.alarm_type_ringtone_and_vibrate) });
    }

    enum class AppFontSize(
        override val intValue: Int,
        override val label: (Context) -> String
    ) : IntValued, Labeled {
        Normal(intValue = 0, label = { it.getString(R.string.font_size_normal) }),
        Large(intValue = 1, label = { it.getString(R.string.font_size_large) }),
        Huge(intValue = 2, label = { it.getString(R.string.font_size_huge) });
    }

    enum class AppLocale(
        override val intValue: Int,
        override val stringValue: String,
        override val label: (Context) -> String
    ) : IntValued, StringValued, Labeled {
        /**
         * getDefaultAppLocale matches intValue against an integer resource. locale uses an
         * int-valued delegate and currentDbLang a string-valued one, so each entry needs a unique
         * intValue and stringValue.
         */
        Chinese(0, "zh", { it.getString(R.string.app_locale_chinese) }),
        English(
            intValue = 1, stringValue = "en", label = { it.getString(R.string.app_locale_english) }
        );

        private val languageTag: String = stringValue
    }

    enum class AutoUpdateOption(
        override val intValue: Int,
        override val label: (Context) -> String
    ) : IntValued, Labeled {
        Disabled(0, { it.getString(R.string.auto_update_disabled) }),
        Enabled(1, { it.getString(R.string.auto_update_enabled) }),
        EnabledWifiOnly(2, { it.getString(R.string.auto_update_enabled_wifi_only) });
    }

    enum class BikeMapDisplayLayer(@StringRes val resId: Int) {
        Normal(R.string.bike_map_layer_normal),
        Hybrid(R.string.bike_map_layer_hybrid),
        Satellite(R.string.bike_map_layer_satellite);
    }

    enum class BikeStationDisplay(@StringRes val resId: Int) {
        Occupied(R.string.bike_station_display_occupied),
        Free(R.string.bike_station_display_free);
    }

    enum class RetryInterval(
        override val intValue: Int,
        override val label: (Context) -> String
    ) : IntValued, Labeled {
        OneSecond(1, { it.getString(R.string.retry_interval_one_second) }),
        ThreeSeconds(3, { it.getString(R.string.retry_interval_three_seconds) }),
        FiveSeconds(5, { it.getString(R.string.retry_interval_five_seconds) });

        /**
         * Equal to intValue. Private, so no caller outside this enum reads it.
         */
        private val seconds: Int = intValue
    }

    enum class UpdateFrequency(
        override val intValue: Int,
        override val label: (Context) -> String
    ) : IntValued, Labeled {
        TenSeconds(10, { it.getString(R.string.update_frequency_ten_seconds) }),
        TwentySeconds(20, { it.getString(R.string.update_frequency_twenty_seconds) }),
        ThirtySeconds(30, { it.getString(R.string.update_frequency_thirty_seconds) }),
        FortySeconds(40, { it.getString(R.string.update_frequency_forty_seconds) }),
        FiftySeconds(50, { it.getString(R.string.update_frequency_fifty_seconds) }),
        SixtySeconds(60, { it.getString(R.string.update_frequency_sixty_seconds) });

        /**
         * Equal to intValue, so an entry's seconds and stored number always agree.
         */
        val seconds: Int = intValue
    }
}
