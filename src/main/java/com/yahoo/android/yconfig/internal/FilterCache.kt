/*
 * Caches string filters in a Hashtable mirrored to a private SharedPreferences file. Saved entries
 * load once at construction, and each accepted put also writes to that file.
 */
package com.yahoo.android.yconfig.internal

import android.content.Context
import android.content.SharedPreferences
import strings.StringUtils
import java.util.Hashtable

internal class FilterCache(private val mAppContext: Context) {
    /**
     * This works during construction because preferences is a computed getter with no backing
     * field, and mAppContext is already set.
     */
    private var filterTable: Hashtable<String, String?> = loadFilters()

    private fun loadFilters(): Hashtable<String, String?> {
        val filters = Hashtable<String, String?>()
        filters.putAll(preferences.all as Map<String, String?>)
        return filters
    }

    fun clear() {
        filterTable.clear()
        val edit = preferences.edit()
        // Unlike the apply used in put, commit writes the cleared file synchronously.
        edit.clear()
        edit.commit()
    }

    fun put(key: String, value: String?) {
        if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)) {
            filterTable.put(key, value)
            preferences.edit().putString(key, value).apply()
        }
    }

    fun getFilters() = filterTable

    private val preferences: SharedPreferences
        get() =
            mAppContext.getSharedPreferences(
                "YCONFIG_FILTER",
                Context.MODE_PRIVATE
            )
}
