/*
 * Backs a mutable string-set property with SharedPreferences under one key. Each read builds a
 * fresh set from storage, and each write queues an asynchronous save.
 */
package app.delegates

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class StringSetPreference(
    private val prefs: () -> SharedPreferences,
    private val key: String,
    private val default: MutableSet<String>
) : ReadWriteProperty<Any, MutableSet<String>> {

    /**
     * A new set is returned, so changing it is not saved until it is assigned back.
     */
    override fun getValue(thisRef: Any, property: KProperty<*>) =
        prefs().getStringSet(key, default).orEmpty().toMutableSet()

    override fun setValue(thisRef: Any, property: KProperty<*>, value: MutableSet<String>) {
        prefs().edit().putStringSet(key, value).apply()
    }
}
