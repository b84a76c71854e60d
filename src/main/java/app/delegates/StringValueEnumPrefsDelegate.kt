/*
 * Persists an enum property as its label string and reads it back by finding the first constant
 * whose label equals the stored text.
 */
package app.delegates

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class StringValueEnumPrefsDelegate<T>(private val prefs: () -> SharedPreferences, private val key: String, private val defaultValue: T) : ReadWriteProperty<Any, T>
where T : Enum<T>, T : LabelSource {
    override fun getValue(thisRef: Any, property: KProperty<*>) = defaultValue.run { // using this instance field to get the enum constants out
        // A stored label that no constant carries, or a null string, yields null and so
        // defaultValue.
        prefs().getString(key, label)?.let { stored ->
            javaClass.enumConstants.find { it.label == stored }
        }
    } ?: defaultValue

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        prefs().edit().putString(key, value.label).apply()
    }
}
