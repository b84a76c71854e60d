/*
 * Backs an IntArray property with a Bundle entry; a null from getIntArray becomes defaultValue, an
 * empty array unless supplied.
 */
package app.delegates

import android.os.Bundle
import kotlin.reflect.KProperty

class IntArrayBundleDelegate(key: String, defaultValue: IntArray = IntArray(0)) : BundleValueDelegate<IntArray>(key, defaultValue) {
    override fun getValue(thisRef: Bundle, property: KProperty<*>) = thisRef.getIntArray(key) ?: defaultValue
    override fun setValue(thisRef: Bundle, property: KProperty<*>, value: IntArray) = thisRef.putIntArray(key, value)
}
