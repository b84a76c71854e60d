/*
 * Reads and writes app settings kept in two SharedPreferences files, the default one and a private
 * file named settings, through property delegates, and exposes many of them as StateFlows. Each
 * flow is created lazily from the current value, and at that moment it registers a refresh job
 * under its key. The change listener for the matching file launches that job on an IO scope, which
 * re-reads the property and emits it. Flows therefore update only after registerListeners has been
 * called, and only for keys whose flow already exists. Helper methods cover per-city metro keys,
 * per-alarm speech flags, a randomised next-update time and migration of older metro values, and
 * small collector classes emit one snapshot of a setting.
 */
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
import app.delegates.IntPrefsDelegate
import app.delegates.IntValueEnumPrefsDelegate
import app.delegates.IntValueSource
import app.delegates.ContextLabelSource
import app.delegates.LabelSource
import app.delegates.OrdinalEnumPrefsDelegate
import app.delegates.LongPrefsDelegate
import app.delegates.StringPrefsDelegate
import app.delegates.StringValueEnumPrefsDelegate
import app.theme.ThemeAccessor
import app.network.Environment2
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import constants.METRO_CITY_KHC
import constants.METRO_CITY_TPC

/**
 * Keeps the Context for resource lookups. Delegates are built while the instance is constructed,
 * so the resource-based defaults (app colors, metro city, ringtone, locale) are read at that
 * moment.
 */
class SettingsHelper(private val context: Context) {

    /**
     * SupervisorJob keeps one failing refresh job from cancelling the scope and with it the other
     * jobs.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + ThemeAccessor.getIoDispatcher())

    private val defaultPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    // Per preference key, refreshes the matching flow after the key has changed
    private val defaultPrefsJobs: MutableMap<String, suspend () -> Unit> = mutableMapOf()
    /**
     * Every change launches a new coroutine that looks up the key's job. A key with no registered
     * job, for instance one whose flow was never read, is ignored.
     */
    private val defaultPrefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        scope.launch { defaultPrefsJobs[key]?.invoke() }
    }
    private val settingsPrefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Same routing as defaultPrefsJobs, but for keys stored in the settings file. A job must go
     * into the map of the file that holds its key, or it never runs.
     */
    private val settingsPrefsJobs: MutableMap<String, suspend () -> Unit> = mutableMapOf()
    private val settingsPrefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        scope.launch { settingsPrefsJobs[key]?.invoke() }
    }

    /**
     * Writes through the delegate. The default-file listener then refreshes the flow below, if
     * that flow has been created.
     */
    var autoUpdateOptionValue: AutoUpdateOption by IntValueEnumPrefsDelegate(
        { defaultPrefs }, "pref_enable_autoupdate", AutoUpdateOption.Enabled
    )
    /**
     * Changes made before this first access are not emitted, but they are already in the initial
     * value. MutableStateFlow drops a value equal to its current one, so writing the same option
     * again emits nothing.
     */
    private val autoUpdateOptionMutableFlow: MutableStateFlow<AutoUpdateOption> by lazy {
        val flow = MutableStateFlow(autoUpdateOptionValue)
        defaultPrefsJobs["pref_enable_autoupdate"] = { flow.emit(autoUpdateOptionValue) }
        flow
    }
    /**
     * The first call creates the flow and registers its job; later calls return the same instance.
     */
    fun autoUpdateOptionFlow(): StateFlow<AutoUpdateOption> = autoUpdateOptionMutableFlow

    fun setAutoUpdateOption(option: AutoUpdateOption) {
        autoUpdateOptionValue = option
    }

    var isIncrementUpdateEnabled: Boolean by BooleanPrefsDelegate(
        { defaultPrefs }, "pref_enable_increment_update", false
    )
    private val incrementUpdateEnabledMutableFlow: MutableStateFlow<Boolean> by lazy {
        val flow = MutableStateFlow(isIncrementUpdateEnabled)
        defaultPrefsJobs["pref_enable_increment_update"] = { flow.emit(isIncrementUpdateEnabled) }
        flow
    }
    /**
     * Backed by the pref_enable_increment_update flow, so it follows isIncrementUpdateEnabled.
     */
    fun debugEnabledFlow(): StateFlow<Boolean> = incrementUpdateEnabledMutableFlow

    var isSimpleMode: Boolean by BooleanPrefsDelegate({ defaultPrefs }, "pref_dashboard_simple", false)
    private val simpleModeMutableFlow: MutableStateFlow<Boolean> by lazy {
        val flow = MutableStateFlow(isSimpleMode)
        defaultPrefsJobs["pref_dashboard_simple"] = { flow.emit(isSimpleMode) }
        flow
    }
    fun simpleModeFlow(): StateFlow<Boolean> = simpleModeMutableFlow

    /**
     * Falls back to defaultAppLocale, which is evaluated once when the instance is built.
     * hasAppLocalePref tells whether a value has actually been stored.
     */
    var appLocale: AppLocale by IntValueEnumPrefsDelegate({ defaultPrefs }, "pref_app_locale", defaultAppLocale)
    private val localeMutableFlow: MutableStateFlow<AppLocale> by lazy {
        val flow = MutableStateFlow(appLocale)
        defaultPrefsJobs["pref_app_locale"] = { flow.emit(appLocale) }
        flow
    }
    fun appLocaleFlow(): StateFlow<AppLocale> = localeMutableFlow

    /**
     * Returns the same flow as appLocaleFlow, so calling either one registers the pref_app_locale
     * job.
     */
    fun languageFlow(): StateFlow<AppLocale> = localeMutableFlow

    fun currentLocale() = appLocale

    var fontSizeValue: FontSize by IntValueEnumPrefsDelegate({ defaultPrefs }, "pref_font_size", FontSize.Normal)
    private val appFontSizeMutableFlow: MutableStateFlow<FontSize> by lazy {
        val flow = MutableStateFlow(fontSizeValue)
        defaultPrefsJobs["pref_font_size"] = { flow.emit(fontSizeValue) }
        flow
    }
    fun fontSizeFlow(): StateFlow<FontSize> = appFontSizeMutableFlow

    fun setFontSize(fontSize: FontSize) {
        fontSizeValue = fontSize
    }

    var isLockScreen: Boolean by BooleanPrefsDelegate({ defaultPrefs }, "pref_lock_screen", true)
    private val lockScreenMutableFlow: MutableStateFlow<Boolean> by lazy {
        val flow = MutableStateFlow(isLockScreen)
        defaultPrefsJobs["pref_lock_screen"] = { flow.emit(isLockScreen) }
        flow
    }
    /**
     * Reading this property is enough to create the backing flow and register its job.
     */
    val lockScreenFlow: StateFlow<Boolean> by lazy { lockScreenMutableFlow }

    fun isLockScreen2() = isLockScreen

    var alarmTypeValue: AlarmType by IntValueEnumPrefsDelegate({ defaultPrefs }, "pref_alarm_type", AlarmType.Ringtone)
    private val alarmTypeMutableFlow: MutableStateFlow<AlarmType> by lazy {
        val flow = MutableStateFlow(alarmTypeValue)
        defaultPrefsJobs["pref_alarm_type"] = { flow.emit(alarmTypeValue) }
        flow
    }
    fun alarmTypeFlow(): StateFlow<AlarmType> = alarmTypeMutableFlow

    fun setAlarmType(type: AlarmType) {
        alarmTypeValue = type
    }

    var alarmDurationValue: AlarmDuration by IntValueEnumPrefsDelegate(
        { defaultPrefs }, "pref_alarm_duration", AlarmDuration.TwentySeconds
    )
    private val alarmDurationMutableFlow: MutableStateFlow<AlarmDuration> by lazy {
        val flow = MutableStateFlow(alarmDurationValue)
        defaultPrefsJobs["pref_alarm_duration"] = { flow.emit(alarmDurationValue) }
        flow
    }
    fun alarmDurationFlow(): StateFlow<AlarmDuration> = alarmDurationMutableFlow

    fun setAlarmDuration(duration: AlarmDuration) {
        alarmDurationValue = duration
    }

    var updateFrequency: UpdateFrequency by IntValueEnumPrefsDelegate(
        { defaultPrefs }, "pref_frequency", UpdateFrequency.TwentySeconds
    )
    private val updateFrequencyMutableFlow: MutableStateFlow<UpdateFrequency> by lazy {
        val flow = MutableStateFlow(updateFrequency)
        defaultPrefsJobs["pref_frequency"] = { flow.emit(updateFrequency) }
        flow
    }
    fun updateFrequencyFlow(): StateFlow<UpdateFrequency> = updateFrequencyMutableFlow

    var retryInterval: RetryInterval by IntValueEnumPrefsDelegate(
        { defaultPrefs }, "pref_retry", RetryInterval.OneSecond
    )
    private val retryIntervalMutableFlow: MutableStateFlow<RetryInterval> by lazy {
        val flow = MutableStateFlow(retryInterval)
        defaultPrefsJobs["pref_retry"] = { flow.emit(retryInterval) }
        flow
    }
    fun retryIntervalFlow(): StateFlow<RetryInterval> = retryIntervalMutableFlow

    /**
     * Unlike the int-valued enums above, this uses a string-valued delegate, with Production when
     * nothing is stored.
     */
    var apiEnvironmentValue: Environment2 by StringValueEnumPrefsDelegate(
        { defaultPrefs }, "pref_api_enviroment", Environment2.Production
    )
    private val apiEnvironmentMutableFlow: MutableStateFlow<Environment2> by lazy {
        val flow = MutableStateFlow(apiEnvironmentValue)
        defaultPrefsJobs["pref_api_enviroment"] = { flow.emit(apiEnvironmentValue) }
        flow
    }
    fun environmentFlow(): StateFlow<Environment2> = apiEnvironmentMutableFlow

    fun setApiEnvironment(environment: Environment2) {
        apiEnvironmentValue = environment
    }

    var isNotificationBreakingEnabled: Boolean by BooleanPrefsDelegate(
        { defaultPrefs }, "pref_notification_breaking", true
    )
    private val notificationBreakingEnabledMutableFlow: MutableStateFlow<Boolean> by lazy {
        val flow = MutableStateFlow(isNotificationBreakingEnabled)
        defaultPrefsJobs["pref_notification_breaking"] = { flow.emit(isNotificationBreakingEnabled) }
        flow
    }
    fun notificationBreakingFlow(): StateFlow<Boolean> = notificationBreakingEnabledMutableFlow

    /**
     * Returns the same flow as notificationBreakingFlow.
     */
    fun breakingFlow(): StateFlow<Boolean> = notificationBreakingEnabledMutableFlow

    fun isNotificationBreakingEnabled2() = isNotificationBreakingEnabled

    fun setNotificationBreaking(enabled: Boolean) {
        isNotificationBreakingEnabled = enabled
    }

    var isNotificationOperationEnabled: Boolean by BooleanPrefsDelegate(
        { defaultPrefs }, "pref_notification_operation", false
    )
    private val notificationOperationEnabledMutableFlow: MutableStateFlow<Boolean> by lazy {
        val flow = MutableStateFlow(isNotificationOperationEnabled)
        defaultPrefsJobs["pref_notification_operation"] = { flow.emit(isNotificationOperationEnabled) }
        flow
    }
    fun notificationOperationFlow(): StateFlow<Boolean> = notificationOperationEnabledMutableFlow

    fun isNotificationOperationEnabled2() = isNotificationOperationEnabled

    fun setNotificationOperation(enabled: Boolean) {
        isNotificationOperationEnabled = enabled
    }

    var isNotificationLoyaltyPlantEnabled: Boolean by BooleanPrefsDelegate(
        { defaultPrefs }, "pref_notification_loyalty_plant", true
    )
    private val notificationLoyaltyPlantEnabledMutableFlow: MutableStateFlow<Boolean> by lazy {
        val flow = MutableStateFlow(isNotificationLoyaltyPlantEnabled)
        defaultPrefsJobs["pref_notification_loyalty_plant"] = { flow.emit(isNotificationLoyaltyPlantEnabled) }
        flow
    }
    fun notificationLoyaltyPlantFlow(): StateFlow<Boolean> = notificationLoyaltyPlantEnabledMutableFlow

    /**
     * Returns the loyalty-plant flow, keyed by pref_notification_loyalty_plant, not the operation
     * flow.
     */
    fun operationFlow(): StateFlow<Boolean> = notificationLoyaltyPlantEnabledMutableFlow

    fun setNotificationLoyaltyPlant(enabled: Boolean) {
        isNotificationLoyaltyPlantEnabled = enabled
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

    fun isNotificationDebugEnabled2() = isNotificationDebugEnabled

    fun setNotificationDebug(enabled: Boolean) {
        isNotificationDebugEnabled = enabled
    }

    /**
     * The setter is private, so scheduleNextUpdate is the only writer, while clearNextUpdateDate
     * removes the key instead. No flow follows this value.
     */
    var nextUpdateDateTimeMillis: Long by LongPrefsDelegate({ settingsPrefs }, "sets_next_update_date", 0L)
        private set

    var lastUpdateVersion: Int by IntPrefsDelegate({ settingsPrefs }, "sets_last_update_version", 0)
    /**
     * This key lives in the settings file, so its job goes into settingsPrefsJobs rather than
     * defaultPrefsJobs.
     */
    private val lastUpdateVersionMutableFlow: MutableStateFlow<Int> by lazy {
        val flow = MutableStateFlow(lastUpdateVersion)
        settingsPrefsJobs["sets_last_update_version"] = { flow.emit(lastUpdateVersion) }
        flow
    }
    val lastUpdateVersionFlow: StateFlow<Int> by lazy { lastUpdateVersionMutableFlow }

    /**
     * Defaults are 2 here and 500 for lastGetOffAlarmMeters. Neither has a flow, so changes are
     * only seen on the next read.
     */
    var lastGetOnAlarmMinutes: Int by IntPrefsDelegate({ settingsPrefs }, "sets_last_geton_minutes", 2)

    var lastGetOffAlarmMeters: Int by IntPrefsDelegate({ settingsPrefs }, "sets_last_getoff_meters", 500)

    /**
     * Defaults to Chinese regardless of defaultAppLocale, and it is kept in the settings file, not
     * next to appLocale.
     */
    var currentDbLang: AppLocale by StringValueEnumPrefsDelegate(
        { settingsPrefs }, "sets_current_db_lang", AppLocale.Chinese
    )

    var providersFilter: String by StringPrefsDelegate({ settingsPrefs }, "pref_providers_filter", "")

    /**
     * The default comes from R.string.default_metro_city and is read at construction.
     */
    var metroCity: String by StringPrefsDelegate({ settingsPrefs }, "pref_metro_city", getDefaultMetroCity())

    var bikeDisplayTypeValue: BikeMapDisplayLayer by OrdinalEnumPrefsDelegate(
        { settingsPrefs }, "pref_bike_display_type", BikeMapDisplayLayer.Normal
    )
    private val bikeMapDisplayLayerMutableFlow: MutableStateFlow<BikeMapDisplayLayer> by lazy {
        val flow = MutableStateFlow(bikeDisplayTypeValue)
        settingsPrefsJobs["pref_bike_display_type"] = { flow.emit(bikeDisplayTypeValue) }
        flow
    }
    val bikeDisplayTypeState: StateFlow<BikeMapDisplayLayer> by lazy { bikeMapDisplayLayerMutableFlow }

    fun setBikeDisplayType(layer: BikeMapDisplayLayer) {
        bikeDisplayTypeValue = layer
    }

    var bikeStationDisplay: BikeStationDisplay by OrdinalEnumPrefsDelegate(
        { settingsPrefs }, "pref_bike_display_layer", BikeStationDisplay.Occupied
    )
    private val bikeStationDisplayMutableFlow: MutableStateFlow<BikeStationDisplay> by lazy {
        val flow = MutableStateFlow(bikeStationDisplay)
        settingsPrefsJobs["pref_bike_display_layer"] = { flow.emit(bikeStationDisplay) }
        flow
    }
    val bikeDisplayLayerState: StateFlow<BikeStationDisplay> by lazy { bikeStationDisplayMutableFlow }

    fun setBikeDisplayLayer(display: BikeStationDisplay) {
        bikeStationDisplay = display
    }

    /**
     * Read-only here. saveSpeechVolume writes the same speech_volumn key directly, and the
     * settings listener then refreshes speechVolumeFlow. The delegate default is -1.
     */
    private val speechVolume: Int by IntPrefsDelegate({ settingsPrefs }, "speech_volumn", -1)
    private val speechVolumeMutableFlow: MutableStateFlow<Int> by lazy {
        val flow = MutableStateFlow(speechVolume)
        settingsPrefsJobs["speech_volumn"] = { flow.emit(speechVolume) }
        flow
    }
    /**
     * asStateFlow wraps the flow so that holders of this property cannot cast it back and emit.
     */
    val speechVolumeFlow: StateFlow<Int> by lazy { speechVolumeMutableFlow.asStateFlow() }

    var speechMode: StopTimeCheckActivity.Options by OrdinalEnumPrefsDelegate(
        { settingsPrefs }, "speech_options_mode", StopTimeCheckActivity.Options.WHEN_CHANGED
    )
    private val speechModeMutableFlow: MutableStateFlow<StopTimeCheckActivity.Options> by lazy {
        val flow = MutableStateFlow(speechMode)
        settingsPrefsJobs["speech_options_mode"] = { flow.emit(speechMode) }
        flow
    }
    val speechModeFlow: StateFlow<StopTimeCheckActivity.Options> by lazy { speechModeMutableFlow.asStateFlow() }

    var appColorDarkValue: Int by IntPrefsDelegate({ settingsPrefs }, "pref_app_color_dark", getDefaultAppColorDark())
    /**
     * Declared as StateFlow, but the job captures the local MutableStateFlow, so it can still
     * emit.
     */
    private val appColorDarkStateFlow: StateFlow<Int> by lazy {
        val flow = MutableStateFlow(appColorDarkValue)
        settingsPrefsJobs["pref_app_color_dark"] = { flow.emit(appColorDarkValue) }
        flow
    }
    val appColorDarkFlow: StateFlow<Int> by lazy { appColorDarkStateFlow }

    /**
     * Like the dark color, its default is a resource color read at construction. clearAppColors
     * removes the stored value.
     */
    var appColorLightValue: Int by IntPrefsDelegate({ settingsPrefs }, "pref_app_color_light", getDefaultAppColorLight())
    private val appColorLightStateFlow: StateFlow<Int> by lazy {
        val flow = MutableStateFlow(appColorLightValue)
        settingsPrefsJobs["pref_app_color_light"] = { flow.emit(appColorLightValue) }
        flow
    }
    val appColorLightFlow: StateFlow<Int> by lazy { appColorLightStateFlow }

    /**
     * The default URI string comes from RingtoneManager.getDefaultUri and is evaluated at
     * construction.
     */
    var alarmServiceRingtoneValue: String by StringPrefsDelegate(
        { settingsPrefs }, "pref_alarm_ringtone", getDefaultRingtoneUri()
    )
    private val alarmServiceRingtoneMutableFlow: MutableStateFlow<String> by lazy {
        val flow = MutableStateFlow(alarmServiceRingtoneValue)
        settingsPrefsJobs["pref_alarm_ringtone"] = { flow.emit(alarmServiceRingtoneValue) }
        flow
    }
    val alarmServiceRingtoneFlow: StateFlow<String> by lazy { alarmServiceRingtoneMutableFlow }

    fun setAlarmServiceRingtone(ringtone: String) {
        alarmServiceRingtoneValue = ringtone
    }

    /**
     * These helpers read resources on every call, so hasCustomAppColors resolves the defaults
     * again on each check.
     */
    private fun getDefaultAppColorDark() = ContextCompat.getColor(context, R.color.default_app_color_dark)

    private fun getDefaultAppColorLight() = ContextCompat.getColor(context, R.color.default_app_color_light)

    private fun getDefaultRingtoneUri(): String =
        RingtoneManager.getDefaultUri(4).toString()

    private fun getDefaultMetroCity(): String = context.resources.getString(R.string.default_metro_city)

    // Locale whose intValue matches the integer resource, Chinese if none matches
    val defaultAppLocale: AppLocale get() {
        val anInt = context.resources.getInteger(R.integer.default_app_locale)
        // For example, a resource value of 1 gives English, while 5 matches no entry and gives
        // Chinese.
        return AppLocale.values().find { it.intValue == anInt } ?: AppLocale.Chinese
    }

    /**
     * Removes both keys in one edit. The settings listener then fires for each key, so any created
     * color flow re-reads its value.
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

    /**
     * True when either color differs from its resource default. A stored value equal to the
     * default counts as not custom.
     */
    fun hasCustomAppColors(): Boolean {
        return appColorDarkValue != getDefaultAppColorDark() ||
                appColorLightValue != getDefaultAppColorLight()
    }

    /**
     * Separates an explicit locale choice from the resource default that appLocale falls back to.
     */
    fun hasAppLocalePref(): Boolean {
        return defaultPrefs.contains("pref_app_locale")
    }

    /**
     * The key is the base name plus the index, so index 2 reads pref_alarm_speech2. A missing key
     * reads as false.
     */
    fun isAlarmSpeechEnabled(alarmIndex: Int) =
        settingsPrefs.getBoolean("pref_alarm_speech$alarmIndex", false)

    /**
     * Unlike speechVolumeFlow, the caller picks the fallback used when the key is missing.
     */
    fun getSpeechVolumeOrDefault(defaultValue: Int) =
        settingsPrefs.getInt("speech_volumn", defaultValue)

    /**
     * Reads the older int form. migrateMetroDisplayPrefs calls it only after checking that the key
     * exists, so the fallback of 3 only reaches other callers.
     */
    fun getMetroDisplayType(city: String) =
        settingsPrefs.getInt(metroDisplayTypeKey(city), 3)

    fun getMetroDisplayTypeV2(city: String): String {
        // Returns an empty string both when the key is missing and when getString yields null.
        return settingsPrefs.getString(metroDisplayTypeV2Key(city), "") ?: ""
    }

    /**
     * Returns 0L for a city that was never saved.
     */
    fun getMetroUpdateDate(city: String) =
        settingsPrefs.getLong("pref_metro_update_date_$city", 0L)

    private fun metroDisplayTypeKey(city: String): String {
        return "pref_metro_display_type_$city"
    }

    private fun metroDisplayTypeV2Key(city: String): String {
        return "pref_metro_display_type_v2_$city"
    }

    /**
     * Must be called before any flow updates after its creation. The listeners are kept as fields
     * because SharedPreferences holds registered listeners only weakly.
     */
    fun registerListeners() {
        defaultPrefs.registerOnSharedPreferenceChangeListener(defaultPrefsListener)
        settingsPrefs.registerOnSharedPreferenceChangeListener(settingsPrefsListener)
    }

    /**
     * Call this on the same instance that registered the listeners. Afterwards, flows keep their
     * last values and stop updating.
     */
    fun unregisterListeners() {
        defaultPrefs.unregisterOnSharedPreferenceChangeListener(defaultPrefsListener)
        settingsPrefs.unregisterOnSharedPreferenceChangeListener(settingsPrefsListener)
    }

    fun scheduleNextUpdate() {
        // Math.random() is in [0, 1), so the truncated product runs from 0 to 3599, giving a delay
        // of 3600 to 7199 seconds. For example, 0.5 gives 1800 + 3600 = 5400 s, which is 90
        // minutes after the current time.
        val horizonTime = (Math.random() * 3600).toInt() + 3600
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.SECOND, horizonTime)
        val millis = calendar.timeInMillis
        nextUpdateDateTimeMillis = millis
    }

    fun saveMetroDisplayType(display: MetroCityConfig) {
        // Stores the config's selected display name under that city's v2 key, which
        // getMetroDisplayTypeV2 reads.
        settingsPrefs.edit().putString(metroDisplayTypeV2Key(display.city), display.getSelectedDisplayName()).apply()
    }

    fun saveMetroUpdateDate(city: String, value: Long) {
        settingsPrefs.edit().putLong("pref_metro_update_date_$city", value).apply()
    }

    fun saveSpeechVolume(value: Int) {
        // Writes the key that speechVolume reads, so the settings listener refreshes
        // speechVolumeFlow if it exists.
        settingsPrefs.edit().putInt("speech_volumn", value).apply()
    }

    fun saveAlarmSpeech(enabled: Boolean, alarmIndex: Int) {
        // Builds the same key as isAlarmSpeechEnabled, using concatenation instead of a template.
        settingsPrefs.edit().putBoolean("pref_alarm_speech" + alarmIndex, enabled).apply()
    }

    fun toggleAlarmSpeech(alarmIndex: Int) {
        // Reads, then writes the opposite value. The first toggle of an index that was never set
        // stores true.
        saveAlarmSpeech(!isAlarmSpeechEnabled(alarmIndex), alarmIndex)
    }

    // Moves the old int display types to the v2 string form and drops the old keys
    fun migrateMetroDisplayPrefs() {
        val prefs = settingsPrefs
        var cityId: String
        var value: Int

        cityId = METRO_CITY_KHC
        // The old key is removed only after the v2 value is saved, so a second run finds no old
        // key and leaves this city alone. Values other than 4 pass through unchanged, so 2 becomes
        // createKhcByIndex(2).
        if (prefs.contains(metroDisplayTypeKey(cityId))) {
            // Old value 4 is stored as 0
            value = getMetroDisplayType(cityId)
            if (value == 4) {
                value = 0
            }
            saveMetroDisplayType(MetroCityConfig.createKhcByIndex(value))
            prefs.edit().remove(metroDisplayTypeKey(cityId)).apply()
        }

        cityId = METRO_CITY_TPC
        // Same steps for TPC, but here the remapped value is 1. So 1 becomes createTpcByIndex(0),
        // and 2 stays 2.
        if (prefs.contains(metroDisplayTypeKey(cityId))) {
            // Old value 1 is stored as 0
            value = getMetroDisplayType(cityId)
            if (value == 1) {
                value = 0
            }
            saveMetroDisplayType(MetroCityConfig.createTpcByIndex(value))
            prefs.edit().remove(metroDisplayTypeKey(cityId)).apply()
        }
    }

    companion object {}

    /**
     * intValue is the duration in seconds; millis and seconds are both derived from it.
     */
    enum class AlarmDuration(
        override val intValue: Int,
        override val titleFactory: (Context) -> String
    ) : IntValueSource, ContextLabelSource {
        TenSeconds(10, { it.getString(R.string.alarm_duration_ten_seconds) }),
        TwentySeconds(20, { it.getString(R.string.alarm_duration_twenty_seconds) }),
        ThirtySeconds(30, { it.getString(R.string.alarm_duration_thirty_seconds) }),
        FortySeconds(40, { it.getString(R.string.alarm_duration_forty_seconds) }),
        FiftySeconds(50, { it.getString(R.string.alarm_duration_fifty_seconds) }),
        SixtySeconds(60, { it.getString(R.string.alarm_duration_sixty_seconds) });

        /**
         * Computed in Long, so TwentySeconds gives 20 * 1000L = 20000.
         */
        val millis: Long = intValue * 1000L

        val seconds: Int = intValue
    }

    /**
     * Each entry's intValue identifies it to the int-valued delegate, so these values must stay
     * distinct.
     */
    enum class AlarmType(
        override val intValue: Int,
        override val titleFactory: (Context) -> String
    ) : IntValueSource, ContextLabelSource {
        Ringtone(intValue = 0, titleFactory = { it.getString(R.string.alarm_type_ringtone) }),
        Vibrate(intValue = 1, titleFactory = { it.getString(R.string.alarm_type_vibrate) }),
        RingtoneAndVibrate(intValue = 2, titleFactory = { it.getString(R.string.alarm_type_ringtone_and_vibrate) });
    }

    enum class FontSize(
        override val intValue: Int,
        override val titleFactory: (Context) -> String
    ) : IntValueSource, ContextLabelSource {
        Normal(intValue = 0, titleFactory = { it.getString(R.string.font_size_normal) }),
        Large(intValue = 1, titleFactory = { it.getString(R.string.font_size_large) }),
        Huge(intValue = 2, titleFactory = { it.getString(R.string.font_size_huge) });
    }

    enum class AppLocale(
        override val intValue: Int,
        override val label: String,
        override val titleFactory: (Context) -> String
    ) : IntValueSource, LabelSource, ContextLabelSource {
        /**
         * defaultAppLocale matches intValue against an integer resource. appLocale uses an
         * int-valued delegate and currentDbLang a string-valued one, so each entry needs a unique
         * intValue and label.
         */
        Chinese(0, "zh", { it.getString(R.string.app_locale_chinese) }),
        English(
            intValue = 1, label = "en", titleFactory = { it.getString(R.string.app_locale_english) }
        );

        private val languageTag: String = label
    }

    enum class AutoUpdateOption(
        override val intValue: Int,
        override val titleFactory: (Context) -> String
    ) : IntValueSource, ContextLabelSource {
        Disabled(0, { it.getString(R.string.auto_update_disabled) }),
        Enabled(1, { it.getString(R.string.auto_update_enabled) }),
        EnabledWifiOnly(2, { it.getString(R.string.auto_update_enabled_wifi_only) });
    }

    /**
     * Each layer carries a string resource for its name, which layerName returns.
     */
    enum class BikeMapDisplayLayer(@StringRes val resId: Int) {
        Normal(R.string.bike_map_layer_normal),
        Hybrid(R.string.bike_map_layer_hybrid),
        Satellite(R.string.bike_map_layer_satellite);

        @StringRes
        fun layerName() = resId
    }

    enum class BikeStationDisplay(@StringRes val resId: Int) {
        Occupied(R.string.bike_station_display_occupied),
        Free(R.string.bike_station_display_free);

        @StringRes
        fun displayName() = resId
    }

    enum class RetryInterval(
        override val intValue: Int,
        override val titleFactory: (Context) -> String
    ) : IntValueSource, ContextLabelSource {
        OneSecond(1, { it.getString(R.string.retry_interval_one_second) }),
        ThreeSeconds(3, { it.getString(R.string.retry_interval_three_seconds) }),
        FiveSeconds(5, { it.getString(R.string.retry_interval_five_seconds) });

        private val seconds: Int = intValue
    }

    /**
     * seconds mirrors intValue, so ThirtySeconds gives 30; TwentySeconds is the default in
     * updateFrequency.
     */
    enum class UpdateFrequency(
        override val intValue: Int,
        override val titleFactory: (Context) -> String
    ) : IntValueSource, ContextLabelSource {
        TenSeconds(10, { it.getString(R.string.update_frequency_ten_seconds) }),
        TwentySeconds(20, { it.getString(R.string.update_frequency_twenty_seconds) }),
        ThirtySeconds(30, { it.getString(R.string.update_frequency_thirty_seconds) }),
        FortySeconds(40, { it.getString(R.string.update_frequency_forty_seconds) }),
        FiftySeconds(50, { it.getString(R.string.update_frequency_fifty_seconds) }),
        SixtySeconds(60, { it.getString(R.string.update_frequency_sixty_seconds) });

        val seconds: Int = intValue
    }
}

/**
 * Each collect call emits one snapshot of bikeStationDisplay into the wrapped collector, and it
 * does not follow later changes. The collector classes below work the same way for their settings.
 */
class BikeStationDisplayCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<SettingsHelper.BikeStationDisplay>,
    private val settings: SettingsHelper
) {
    suspend fun collect() {
        this.collector.emit(this.settings.bikeStationDisplay)
    }
}
class IncrementUpdateEnabledCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val settings: SettingsHelper
) {
    suspend fun collect() {
        this.collector.emit(this.settings.isIncrementUpdateEnabled)
    }
}
class LockScreenStateCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val settings: SettingsHelper
) {
    suspend fun collect() {
        this.collector.emit(this.settings.isLockScreen2())
    }
}
class NotificationBreakingCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val settings: SettingsHelper
) {
    suspend fun collect() {
        this.collector.emit(this.settings.isNotificationBreakingEnabled2())
    }
}
class NotificationDebugCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val settings: SettingsHelper
) {
    suspend fun collect() {
        this.collector.emit(this.settings.isNotificationDebugEnabled2())
    }
}
class NotificationOperationCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val settings: SettingsHelper
) {
    suspend fun collect() {
        this.collector.emit(this.settings.isNotificationOperationEnabled2())
    }
}
class NotificationLoyaltyPlantCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val settings: SettingsHelper
) {
    /**
     * Reads the property directly, while the other notification collectors use the ...2 accessors,
     * which return the same value.
     */
    suspend fun collect() {
        this.collector.emit(this.settings.isNotificationLoyaltyPlantEnabled)
    }
}
