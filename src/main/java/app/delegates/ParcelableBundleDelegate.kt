/*
 * Backs a nullable Parcelable property with a Bundle entry under key, read with the
 * type-parameterised getParcelable and written with putParcelable.
 */
package app.delegates

import android.os.Bundle
import android.os.Parcelable
import kotlin.reflect.KProperty

class ParcelableBundleDelegate<T : Parcelable>(key: String, defaultValue: T? = null) : BundleValueDelegate<T?>(key, defaultValue) {
    override fun getValue(thisRef: Bundle, property: KProperty<*>) = thisRef.getParcelable<T>(key)
    override fun setValue(thisRef: Bundle, property: KProperty<*>, value: T?) = thisRef.putParcelable(key, value)
}
