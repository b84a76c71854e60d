/*
 * Backs an Int property with a Bundle entry under key; a missing entry reads as defaultValue,
 * which is -1 unless supplied.
 */
package app.delegates

import android.os.Bundle
import kotlin.reflect.KProperty

class IntBundleDelegate(key: String, defaultValue: Int = -1) : BundleValueDelegate<Int>(key, defaultValue) {
    override fun getValue(thisRef: Bundle, property: KProperty<*>) = thisRef.getInt(key, defaultValue)
    override fun setValue(thisRef: Bundle, property: KProperty<*>, value: Int) = thisRef.putInt(key, value)
}
