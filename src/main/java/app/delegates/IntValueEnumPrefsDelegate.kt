/*
 * Persists an enum property as the decimal string of its intValue, mapping stored text back to the
 * constant with an equal intValue.
 */
package app.delegates

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class IntValueEnumPrefsDelegate<T>(private val prefs: () -> SharedPreferences, private val key: String, private val defaultValue: T) : ReadWriteProperty<Any, T>
        where T : Enum<T>, T : IntValueSource {
    override fun getValue(thisRef: Any, property: KProperty<*>) = defaultValue.run { // using this instance field to get the enum constants out
        // Unparseable text, or a number no constant carries, gives null, so the read falls back to
        // defaultValue.
        prefs().getString(key, "$intValue")?.toIntOrNull()?.let { stored ->
            javaClass.enumConstants.find { it.intValue == stored }
        }
    } ?: defaultValue

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        prefs().edit().putString(key, "${value.intValue}").apply()
    }
}
