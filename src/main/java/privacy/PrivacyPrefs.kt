/*
 * Stores privacy consent state in a private SharedPreferences file, keying per-account values as
 * "<guid>_<name>" and falling back to the literal "device" when there is no account GUID.
 * saveConsentResponse writes a consent record as JSON together with its recheck and expiry times.
 * getConsentRecord hides the record once the expiry has passed, and isConsentRequired combines the
 * stored cookie with those two times. applyConsentRecord copies IAB values into the default
 * preferences, and US privacy also into the app preferences, writing each only when it differs.
 * setTrapUri records the trap URI per account and a reverse entry from URI to GUID, which
 * clearCachedTrap relies on.
 */
package privacy

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.text.TextUtils
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import androidx.preference.PreferenceManager
import java.util.HashMap
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object PrivacyPrefs {
    /**
     * Holds the epoch-millisecond time after which the consent record should be fetched again;
     * saveConsentResponse writes it.
     */
    private const val CONSENT_API_TIMESTAMP_KEY = "consentRecordRecheckTimestamp"

    private const val CONSENT_API_EXPIRY_KEY = "consentRecordExpiryTimestamp"
    private const val CONSENT_RECORD_KEY = "consent_record"
    private const val CURRENT_USER_KEY = "current_user"
    private const val GDPR_CONSENT_COOKIE_KEY = "guc_cookie"
    private const val GDPR_CONSENT_COOKIE_TIMESTAMP_KEY = "guccookie_recheck_timestamp"
    private const val GPAID_KEY = "gpaid"
    private const val TRAP_URI_KEY = "trap_uri"
    private const val TRAP_URI_TIMESTAMP_KEY = "trap_uri_recheck_timestamp"
    @JvmField
    val ONE_DAY_IN_SECONDS: Long = TimeUnit.HOURS.toSeconds(24)
    @JvmField
    val TEN_DAYS_IN_MILLIS: Long = TimeUnit.DAYS.toMillis(10)

    @JvmStatic
    fun hasConsentRecord(context: Context, userIdentity: PrivacyAccount?): Boolean {
        val consentRecord = getConsentRecord(context, userIdentity)
        // True only when the record is unexpired and holds at least one entry.
        return !(consentRecord == null || consentRecord.isEmpty())
    }

    @VisibleForTesting
    @JvmStatic
    fun buildKey(accountGuid: String, key: String): String {
        // For example, with no account and the record key this gives "device_consent_record".
        return "${accountGuid}_$key"
    }

    @VisibleForTesting
    @Synchronized
    @JvmStatic
    fun loadConsentRecord(context: Context, userIdentity: PrivacyAccount?): Map<String, String> {
        val consentRecord = HashMap<String, String>()
        // An account with no stored record reads "", and JSONObject("") throws, so the result is
        // an empty map plus a secondary log event.
        val consentRecordJson =
            getString(context, buildKey(getGuidOrDevice(userIdentity), CONSENT_RECORD_KEY), "")
        try {
            val json = JSONObject(consentRecordJson)
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Numbers, booleans and nested objects are dropped and reported one key at a time,
                // while the String entries are still returned.
                if (json.get(key) is String) {
                    consentRecord[key] = json.get(key) as String
                } else {
                    PrivacyLogger.newBuilder().withErrorMessage("Invalid key = $key, value = ${json.get(key)}")
                        .send(context, "privacy_invalid_consent_record_value")
                }
            }
        } catch (e: Exception) {
            // If parsing fails partway through, entries added before the failure stay in the
            // returned map.
            PrivacyLogger.newBuilder().withGuid(getGuidOrDevice(userIdentity))
                .withResponse(consentRecordJson.toString()).sendSecondary("privacy_cached_consent_record_error")
        }

        return consentRecord
    }

    @JvmStatic
    fun getConsentRecord(context: Context, userIdentity: PrivacyAccount?): Map<String, String>? {
        // An expired record yields null even when its JSON is still stored; otherwise the stored
        // JSON is parsed on each call.
        return when (isConsentRecordExpired(context, userIdentity)) {
            true -> null
            false -> loadConsentRecord(context, userIdentity)
        }
    }

    private fun getAppPreferences(context: Context): SharedPreferences {
        // The file named after the package is used here only for the US privacy string.
        return context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun getBoolean(context: Context, key: String, defaultValue: Boolean): Boolean {
        return getPrefs(context).getBooleanOrDefault(key, defaultValue)
    }

    @JvmStatic
    fun getLong(context: Context, key: String, defaultValue: Long): Long {
        return getPrefs(context).getLongOrDefault(key, defaultValue)
    }

    private fun getPrefs(context: Context): SharedPreferences {
        // The object's own file, which every public getter and setter reads and writes.
        return context.getSharedPreferences(
            "com_quatador_mobile_privacy_shared_prefs",
            Context.MODE_PRIVATE
        )
    }

    @JvmStatic
    fun getString(
        context: Context,
        key: String,
        defaultValue: String?
    ): String? {
        return getPrefs(context).getStringOrDefault(key, defaultValue)
    }

    private fun getStringFromAppPrefs(
        context: Context,
        key: String,
        defaultValue: String?
    ): String? {
        return getAppPreferences(context).getStringOrDefault(key, defaultValue)
    }

    private fun getIntFromDefaultPrefs(context: Context, key: String, defaultValue: Int): Int {
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        return defaultPrefs.getIntOrDefault(key, defaultValue)
    }

    private fun getStringFromDefaultPrefs(
        context: Context,
        key: String,
        defaultValue: String?
    ): String? {
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        return defaultPrefs.getStringOrDefault(key, defaultValue)
    }

    private fun setIntInDefaultPrefs(context: Context, key: String, value: Int){
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        with (defaultPrefs.edit()) {
            putInt(key, value)
            apply()
        }
    }

    private fun isConsentRecordChanged(
        context: Context,
        userIdentity: PrivacyAccount?,
        newConsentRecord: JSONObject
    ): Boolean {
        // Starts as true, so a missing or unparsable stored record counts as a change and
        // saveConsentResponse will write the new record.
        var isChanged = true
        try {
            val consentString =
                getString(context, buildKey(getGuidOrDevice(userIdentity), CONSENT_RECORD_KEY), "")
            val currentConsentRecord = JSONObject(consentString.orEmpty())
            isChanged =
                !PrivacyUtils.jsonEquals(currentConsentRecord, newConsentRecord)
        } catch (e: Exception) {
        }
        return isChanged
    }

    @JvmStatic
    fun isConsentRecordExpired(context: Context, userIdentity: PrivacyAccount?): Boolean {
        val currentTimestamp = System.currentTimeMillis()
        // Defaults to 0 when no expiry was ever saved, so such an account counts as expired at
        // once.
        val expiryTimestamp =
            getLong(context, buildKey(getGuidOrDevice(userIdentity), CONSENT_API_EXPIRY_KEY), 0)
        // Uses >=, so the exact expiry millisecond already counts as expired; each expired check
        // also sends a log event.
        val isExpired = currentTimestamp >= expiryTimestamp
        if (isExpired) {
            PrivacyLogger.newBuilder().withGuid(getGuidOrDevice(userIdentity))
                .send(context, "privacy_cached_consent_record_expired")
        }
        return isExpired
    }

    @JvmStatic
    fun isGdprJurisdiction(context: Context, userIdentity: PrivacyAccount?): Boolean {
        val consentRecord = getConsentRecord(context, userIdentity)
        var isGdpr = false
        if (!consentRecord.isNullOrEmpty() && consentRecord.containsKey("isGDPRJurisdiction")) {
            // Matches "true" in any letter case; an expired record or a missing key leaves the
            // result false.
            isGdpr = consentRecord["isGDPRJurisdiction"].equals("true", true)
        }
        return isGdpr
    }

    @JvmStatic
    fun getFutureTimestampSeconds(): Long {
        // Returns seconds, not milliseconds: with a current time of 1,000,000 ms this gives 1,000
        // + 86,400 = 87,400.
        return (System.currentTimeMillis() / 1000) + ONE_DAY_IN_SECONDS
    }

    @JvmStatic
    fun getCurrentUser(context: Context): String? {
        // Returns "device" until setCurrentUser has stored a value.
        return getString(context, CURRENT_USER_KEY, "device")
    }

    @JvmStatic
    fun getGpaid(context: Context): String? {
        return getString(context, GPAID_KEY, "")
    }

    @JvmStatic
    fun getGucCookie(context: Context, userIdentity: PrivacyAccount?): String? {
        return getGucCookie(context, userIdentity, null)
    }

    @JvmStatic
    fun getGucCookie(context: Context, userIdentity: PrivacyAccount?, defaultValue: String?): String? {
        val guid = getGuidOrDevice(userIdentity)
        return getString(context, buildKey(guid, GDPR_CONSENT_COOKIE_KEY), defaultValue)
    }

    @JvmStatic
    fun getGucCookieRecheckTimestamp(context: Context, userIdentity: PrivacyAccount?): Long {
        val guid = getGuidOrDevice(userIdentity)
        return getLong(context, buildKey(guid, GDPR_CONSENT_COOKIE_TIMESTAMP_KEY), 0)
    }

    @JvmStatic
    fun getGuidOrDevice(userIdentity: PrivacyAccount?): String {
        // A null account, a null GUID or an empty GUID all map to "device"; TextUtils.isEmpty does
        // not trim, so a GUID of spaces is used as is.
        return if (userIdentity == null || TextUtils.isEmpty(userIdentity.guid)) {
            "device"
        } else userIdentity.guid!!
    }

    @JvmStatic
    fun getConsentRecordRecheckTimestamp(context: Context, userIdentity: PrivacyAccount?): Long {
        val guid = getGuidOrDevice(userIdentity)
        return getLong(context, buildKey(guid, CONSENT_API_TIMESTAMP_KEY), 0)
    }

    @JvmStatic
    fun getTrapUri(context: Context, userIdentity: PrivacyAccount?): String? {
        return getString(context, buildKey(getGuidOrDevice(userIdentity), TRAP_URI_KEY), null)
    }

    @JvmStatic
    fun getTrapUriRecheckTimestamp(context: Context, userIdentity: PrivacyAccount?): Long {
        return getLong(
            context,
            buildKey(getGuidOrDevice(userIdentity), TRAP_URI_TIMESTAMP_KEY),
            0
        )
    }

    @Synchronized
    fun initCmpIds(context: Context) {
        // Each IAB value is written only when the stored int differs, and the -1 default makes the
        // first call write both.
        if (getIntFromDefaultPrefs(context, "IABTCF_CmpSdkID", -1) != 14) {
            setIntInDefaultPrefs(context, "IABTCF_CmpSdkID", 14)
        }
        if (getIntFromDefaultPrefs(context, "IABTCF_CmpSdkVersion", -1) != 2) {
            setIntInDefaultPrefs(context, "IABTCF_CmpSdkVersion", 2)
        }
    }

    @JvmStatic
    fun setBoolean(context: Context, key: String, value: Boolean) {
        with(getPrefs(context).edit()) {
            putBoolean(key, value)
            apply()
        }
    }

    @JvmStatic
    fun setCurrentUser(context: Context, userIdentity: PrivacyAccount?) {
        setString(context, CURRENT_USER_KEY, getGuidOrDevice(userIdentity))
    }

    @JvmStatic
    fun setLong(context: Context, key: String, value: Long) {
        with(getPrefs(context).edit()) {
            putLong(key, value)
            apply()
        }
    }

    @JvmStatic
    fun setString(context: Context, key: String, value: String?) {
        // A null value is ignored, so this cannot clear a key; for example, setGucCookie with null
        // keeps the old cookie. Removing a key needs removeValue or the clear methods.
        if (value != null) {
            with(getPrefs(context).edit()) {
                putString(key, value)
                apply()
            }
        }
    }

    private fun setStringInAppPrefs(context: Context, key: String, value: String?) {
        with(getAppPreferences(context).edit()) {
            putString(key, value)
            apply()
        }
    }

    private fun setStringInDefaultPrefs(
        context: Context,
        key: String,
        value: String?
    ) {
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        with(defaultPrefs.edit()) {
            putString(key, value)
            apply()
        }
    }

    @WorkerThread
    @Synchronized
    fun saveConsentResponse(
        context: Context,
        userIdentity: PrivacyAccount?,
        consentRecordResponse: ConsentManager.ConsentResponse
    ): Boolean {
        // This check must run before the edit below, because it compares against the stored record
        // that the edit would replace.
        val isConsentStringChanged = isConsentRecordChanged(
            context,
            userIdentity,
            consentRecordResponse.consentRecord.json
        )
        val guid = getGuidOrDevice(userIdentity)
        // A single editor writes the record and both timestamps in one commit, so they change
        // together.
        with(getPrefs(context).edit()) {
            if (isConsentStringChanged) {
                putString(
                    buildKey(guid, CONSENT_RECORD_KEY),
                    consentRecordResponse.consentRecord.json.toString()
                )
            }
            putLong(
                buildKey(guid, CONSENT_API_TIMESTAMP_KEY),
                consentRecordResponse.cacheControl.recheckTimeMillis
            )
            putLong(
                buildKey(guid, CONSENT_API_EXPIRY_KEY),
                consentRecordResponse.cacheControl.expiryTimeMillis
            )

            // The timestamps are committed even when the record itself is unchanged.
            val committed = commit()
            // Returns false both when the record was unchanged and when the synchronous commit
            // failed, even though the timestamps may have been written.
            return isConsentStringChanged && committed
        }
    }

    @JvmStatic
    fun isConsentRequired(context: Context, userIdentity: PrivacyAccount?): Boolean {
        val gucCookie = getGucCookie(context, userIdentity)
        // A recheck time that was never saved defaults to 0, so a recheck is due at once.
        val timeToRecheckConsent =
            System.currentTimeMillis() >= getConsentRecordRecheckTimestamp(context, userIdentity)
        // Without a non-empty cookie, consent is never required, whatever the timestamps say.
        return !TextUtils.isEmpty(gucCookie) &&
                (isConsentRecordExpired(context, userIdentity) || timeToRecheckConsent)
    }

    @VisibleForTesting
    @JvmStatic
    fun removeValue(context: Context, key: String) {
        getPrefs(context).edit().remove(key).apply()
    }

    @JvmStatic
    fun setGpaid(context: Context, gpAdsId: String) {
        setString(context, GPAID_KEY, gpAdsId)
    }

    @JvmStatic
    fun setGucCookie(context: Context, userIdentity: PrivacyAccount?, gdprConsentCookie: String?) {
        setString(
            context,
            buildKey(getGuidOrDevice(userIdentity), GDPR_CONSENT_COOKIE_KEY),
            gdprConsentCookie
        )
    }

    @JvmStatic
    fun setGucCookieRecheckTimestamp(context: Context, userIdentity: PrivacyAccount?, timestamp: Long) {
        // The recheck is never scheduled more than ten days ahead.
        val maxTimestamp = System.currentTimeMillis() + TEN_DAYS_IN_MILLIS
        // For example, a request for now plus 15 days is stored as now plus 10 days, while past or
        // nearer times are kept as given.
        val settingTimestamp = if (timestamp > maxTimestamp) maxTimestamp else timestamp
        setLong(
            context,
            buildKey(getGuidOrDevice(userIdentity), GDPR_CONSENT_COOKIE_TIMESTAMP_KEY),
            settingTimestamp
        )
    }

    @VisibleForTesting
    @Synchronized
    @JvmStatic
    fun setGdprApplies(context: Context, gdprApplies: Boolean) {
        val currentApplies = getIntFromDefaultPrefs(context, "IABTCF_gdprApplies", -1)
        // Stored as 1 or 0; the -1 default means a missing value always triggers the first write.
        val newGdprApplies = if (gdprApplies) 1 else 0
        if (currentApplies != newGdprApplies) {
            setIntInDefaultPrefs(context, "IABTCF_gdprApplies", newGdprApplies)
        }
    }

    @Synchronized
    private fun storeUsPrivacyInAppPrefs(context: Context, usPrivacyString: String?) {
        // Null or empty strings are skipped, so they never overwrite a stored value.
        if (!TextUtils.isEmpty(usPrivacyString)) {
            val usPrivacyInApp = getStringFromAppPrefs(context, "IABUSPrivacy_String", "")
            if (usPrivacyInApp != usPrivacyString) {
                setStringInAppPrefs(context, "IABUSPrivacy_String", usPrivacyString)
            }
        }
    }

    @Synchronized
    private fun storeUsPrivacyInDefaultPrefs(context: Context, usPrivacyString: String?) {
        if (!TextUtils.isEmpty(usPrivacyString)) {
            val usPrivacyInDefault = getStringFromDefaultPrefs(context, "IABUSPrivacy_String", "")
            if (usPrivacyInDefault != usPrivacyString) {
                setStringInDefaultPrefs(context, "IABUSPrivacy_String", usPrivacyString)
            }
        }
    }

    fun applyConsentRecord(context: Context, consentRecord: ConsentRecord) {
        // Null fields are skipped, so any values stored earlier stay in place; only the GDPR flag
        // is written on every call.
        initCmpIds(context)

        val usPrivacyString = consentRecord.iabCcpa
        usPrivacyString?.let { PrivacyPrefs.setUsPrivacyString(context, it) }

        val usTcString = consentRecord.iab
        usTcString?.let { setTcString(context, it) }

        setGdprApplies(context, consentRecord.isGdprJurisdiction)
    }

    @VisibleForTesting
    @Synchronized
    @JvmStatic
    fun setTcString(context: Context, iabTcfTcString: String) {
        if (TextUtils.isEmpty(iabTcfTcString)) {
            return
        }
        // Writes only when the stored TC string differs from the new one, so repeated calls with
        // the same value cause no write.
        val defaults = getStringFromDefaultPrefs(context, "IABTCF_TCString", "")
        if (defaults != iabTcfTcString) {
            setStringInDefaultPrefs(context, "IABTCF_TCString", iabTcfTcString)
        }
    }

    @VisibleForTesting
    @Synchronized
    @JvmStatic
    fun setUsPrivacyString(context: Context, iabUSPrivacyString: String) {
        // The same string is written to both the app preferences and the default preferences, each
        // only when it differs.
        storeUsPrivacyInAppPrefs(context, iabUSPrivacyString)
        storeUsPrivacyInDefaultPrefs(context, iabUSPrivacyString)
    }

    @JvmStatic
    fun clearConsent(context: Context, guid: String) {
        // Takes a raw GUID rather than an account, so anonymous data is cleared by passing
        // "device", as getGuidOrDevice would return.
        with(getPrefs(context).edit()) {
            remove(buildKey(guid, CONSENT_RECORD_KEY))
            remove(buildKey(guid, CONSENT_API_TIMESTAMP_KEY))
            remove(buildKey(guid, CONSENT_API_EXPIRY_KEY))
            apply()
        }
    }

    @JvmStatic
    fun clearGucCookie(context: Context, guid: String) {
        removeValue(context, buildKey(guid, GDPR_CONSENT_COOKIE_KEY))
    }

    @JvmStatic
    fun clearGucCookieRecheckTimestamp(context: Context, guid: String) {
        removeValue(context, buildKey(guid, GDPR_CONSENT_COOKIE_TIMESTAMP_KEY))
    }

    @JvmStatic
    fun setTrapUri(context: Context, userIdentity: PrivacyAccount?, trapUri: String) {
        val guid = getGuidOrDevice(userIdentity)
        setString(context, buildKey(guid, TRAP_URI_KEY), trapUri)
        // This reverse entry uses the URI string itself as the key and the GUID as the value, so
        // clearCachedTrap can find the owning account from the URI alone.
        setString(context, trapUri, guid)
    }

    @JvmStatic
    fun clearCachedTrap(context: Context, trapUri: Uri?): Boolean {
        if (trapUri == null) return false
        val prefs = getPrefs(context)
        with(prefs.edit()) {
            // The owner is read before the removals below. The URI's string form must match the
            // string given to setTrapUri for the entry to be found.
            val accountGuid = prefs.getStringOrDefault(trapUri.toString(), null)
            remove(trapUri.toString())
            // These keys are built by hand in the same "<guid>_<name>" form that buildKey uses.
            remove("${accountGuid}_$TRAP_URI_KEY")
            remove("${accountGuid}_$TRAP_URI_TIMESTAMP_KEY")
            apply()
            PrivacyLogger.newBuilder().withTrapUri(trapUri).withGuid(accountGuid)
                .send(context, "privacy_clear_cached_trap")
        }
        // Returns true for any non-null URI, whether or not anything was stored for it.
        return true
    }

    @JvmStatic
    fun clearTrapUri(context: Context, guid: String) {
        removeValue(context, buildKey(guid, TRAP_URI_KEY))
    }

    @JvmStatic
    fun clearTrapUriRecheckTimestamp(context: Context, guid: String) {
        removeValue(context, buildKey(guid, TRAP_URI_TIMESTAMP_KEY))
    }

    @JvmStatic
    fun setTrapUriRecheckTimestamp(
        context: Context,
        userIdentity: PrivacyAccount?,
        trapUriRecheckTimestamp: Long
    ) {
        // Unlike the cookie recheck time, this timestamp is stored without any cap.
        setLong(
            context,
            buildKey(getGuidOrDevice(userIdentity), TRAP_URI_TIMESTAMP_KEY),
            trapUriRecheckTimestamp
        )
    }
}
