/*
 * Backs a Long property with a SharedPreferences entry; prefs is called on every access, so the
 * delegate holds no preferences instance of its own.
 */
package app.delegates

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class LongPrefsDelegate(private val prefs: () -> SharedPreferences, private val key: String, private val defaultValue: Long) : ReadWriteProperty<Any, Long> {
    override fun getValue(thisRef: Any, property: KProperty<*>) = prefs().getLong(key, defaultValue)
    override fun setValue(thisRef: Any, property: KProperty<*>, value: Long) {
        prefs().edit().putLong(key, value).apply()
    }
}
