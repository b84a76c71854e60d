/*
 * Backs an ArrayList of Parcelables with a Bundle entry; a null from getParcelableArrayList
 * becomes defaultValue, an empty list created once per delegate unless supplied.
 */
package app.delegates

import android.os.Bundle
import android.os.Parcelable
import kotlin.reflect.KProperty

class ParcelableListBundleDelegate<T : Parcelable>(key: String, defaultValue: ArrayList<T> = ArrayList()) : BundleValueDelegate<ArrayList<T>>(key, defaultValue) {
    override fun getValue(thisRef: Bundle, property: KProperty<*>) = thisRef.getParcelableArrayList<T>(key) ?: defaultValue
    override fun setValue(thisRef: Bundle, property: KProperty<*>, value: ArrayList<T>) = thisRef.putParcelableArrayList(key, value)
}
