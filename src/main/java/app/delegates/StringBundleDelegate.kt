/*
 * Backs a String property with a Bundle entry under key; getString's fallback makes a missing key
 * read as defaultValue, empty unless supplied.
 */
package app.delegates

import android.os.Bundle
import kotlin.reflect.KProperty

class StringBundleDelegate(key: String, defaultValue: String = "") : BundleValueDelegate<String>(key, defaultValue) {
    override fun getValue(thisRef: Bundle, property: KProperty<*>) = thisRef.getString(key, defaultValue)
    override fun setValue(thisRef: Bundle, property: KProperty<*>, value: String) = thisRef.putString(key, value)
}
