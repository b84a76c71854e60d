/*
 * Backs a Double property with a Bundle entry under key; a missing entry reads as the required
 * defaultValue through getDouble's fallback.
 */
package app.delegates

import android.os.Bundle
import kotlin.reflect.KProperty

class DoubleBundleDelegate(key: String, defaultValue: Double) : BundleValueDelegate<Double>(key, defaultValue) {
    override fun getValue(thisRef: Bundle, property: KProperty<*>) = thisRef.getDouble(key, defaultValue)
    override fun setValue(thisRef: Bundle, property: KProperty<*>, value: Double) = thisRef.putDouble(key, value)
}
