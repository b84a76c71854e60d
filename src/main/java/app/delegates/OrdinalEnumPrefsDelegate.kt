/*
 * Persists an enum property as its ordinal Int and reads it back by indexing the enum's constants,
 * with defaultValue's ordinal as the fallback for an absent key.
 */
package app.delegates

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class OrdinalEnumPrefsDelegate<T : Enum<T>>(private val prefs: () -> SharedPreferences, private val key: String, private val defaultValue: T) : ReadWriteProperty<Any, T> {
    override fun getValue(thisRef: Any, property: KProperty<*>) = defaultValue.run { // using this instance field to get the enum constants out
        // An out-of-range index, e.g. 5 for a three-constant enum, gives null and so defaultValue.
        prefs().getInt(key, ordinal).let { index ->
            declaringJavaClass.enumConstants?.getOrNull(index)
        }
    } ?: defaultValue

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        prefs().edit().putInt(key, value.ordinal).apply()
    }
}
