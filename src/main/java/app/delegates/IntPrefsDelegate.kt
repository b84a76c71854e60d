/*
 * Backs an Int property with a SharedPreferences entry; prefs is invoked on each access, and
 * writes go through apply, which updates memory at once and persists asynchronously.
 */
package app.delegates

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class IntPrefsDelegate(private val prefs: () -> SharedPreferences, private val key: String, private val defaultValue: Int) : ReadWriteProperty<Any, Int> {
    override fun getValue(thisRef: Any, property: KProperty<*>) = prefs().getInt(key, defaultValue)
    override fun setValue(thisRef: Any, property: KProperty<*>, value: Int) {
        prefs().edit().putInt(key, value).apply()
    }
}
