/*
 * Backs a Boolean property with a SharedPreferences entry; the prefs lambda is called on every
 * read and write, so the preferences instance is looked up per access.
 */
package app.delegates

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class BooleanPrefsDelegate(private val prefs: () -> SharedPreferences, private val key: String, private val defaultValue: Boolean) : ReadWriteProperty<Any, Boolean> {
    override fun getValue(thisRef: Any, property: KProperty<*>) = prefs().getBoolean(key, defaultValue)
    override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
        prefs().edit().putBoolean(key, value).apply()
    }
}
