/*
 * Backs a Boolean property with a Bundle entry under key; a missing entry reads as defaultValue,
 * which is false unless supplied.
 */
package app.delegates

import android.os.Bundle
import kotlin.reflect.KProperty

class BooleanBundleDelegate(key: String, defaultValue: Boolean = false) : BundleValueDelegate<Boolean>(key, defaultValue) {
    override fun getValue(thisRef: Bundle, property: KProperty<*>) = thisRef.getBoolean(key, defaultValue)
    override fun setValue(thisRef: Bundle, property: KProperty<*>, value: Boolean) = thisRef.putBoolean(key, value)
}
