package com.yahoo.android.yconfig.internal

import android.content.Context
import android.content.SharedPreferences
import com.yahoo.android.yconfig.R
import com.yahoo.mobile.client.share.logging.Log
import strings.StringUtils

internal class SdkRegistry(val context: Context) {
    private val preferences: SharedPreferences by lazy {
        context.getSharedPreferences("YCONFIG_REGISTER_SDK_INFO", Context.MODE_PRIVATE)
    }
    private val defaultInfo by lazy { readDefaultInfo() }
    private var registeredSdks: MutableMap<String, String> = mutableMapOf()

    fun registerSdk(sdkName: String, version: String) {
        // Locks the map because getAllSdks copies it under the same monitor.
        synchronized(registeredSdks) {
            if (!StringUtils.isEmpty(sdkName) && !StringUtils.isEmpty(version)) {
                registeredSdks[sdkName] = version
            } else {
                Log.debug("YCONFIG", "SDK_NAME and/or SDK_VERSION is/are empty.")
            }
        }
        preferences.edit().putString(sdkName, version).apply()
    }

    /**
     * Sources are merged in order: default, stored entries, then this run's registrations. For
     * example, if the default says 1.0 and a stored entry for the same name says 2.0, 2.0 wins. A
     * registration made in this run overrides both.
     */
    fun getAllSdks(): List<SdkInfo> = mutableMapOf<String, String>()
        .apply {
            val stored = preferences.all as Map<String, String>
            val info = defaultInfo
            put(info.packageName, info.version)
            putAll(stored)
            synchronized(registeredSdks) { putAll(registeredSdks) }
        }.entries.map { (sdk, version) -> SdkInfo(sdk, version) }

    /**
     * The version is fixed in code and the name comes from a string resource, so only an empty
     * resource can trigger the debug log below.
     */
    private fun readDefaultInfo(): SdkInfo {
        val packageName = context.getString(R.string.YCONFIG_SDK_NAME)
        val version = "6.16.0"
        if (StringUtils.isEmpty(packageName) || StringUtils.isEmpty(version)) {
            Log.debug("YCONFIG", "YConfig Name and/or version could not be read.")
        }
        return SdkInfo(packageName = packageName, version = version)
    }
}
