/*
 * Backs a String property with a SharedPreferences entry; getString's declared result is nullable,
 * so the elvis keeps the property non-null by substituting defaultValue.
 */
package app.delegates

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class StringPrefsDelegate(private val prefs: () -> SharedPreferences, private val key: String, private val defaultValue: String) : ReadWriteProperty<Any, String> {
    override fun getValue(thisRef: Any, property: KProperty<*>) = prefs().getString(key, defaultValue) ?: defaultValue
    override fun setValue(thisRef: Any, property: KProperty<*>, value: String) {
        prefs().edit().putString(key, value).apply()
    }
}
