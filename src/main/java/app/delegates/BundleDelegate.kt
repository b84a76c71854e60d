/*
 * Backs a nullable Bundle property with a nested Bundle stored in the receiving Bundle under key,
 * via getBundle and putBundle.
 */
package app.delegates

import android.os.Bundle
import kotlin.reflect.KProperty

class BundleDelegate(key: String, defaultValue: Bundle? = null) : BundleValueDelegate<Bundle?>(key, defaultValue) {
    override fun getValue(thisRef: Bundle, property: KProperty<*>) = thisRef.getBundle(key)
    override fun setValue(thisRef: Bundle, property: KProperty<*>, value: Bundle?) = thisRef.putBundle(key, value)
}
