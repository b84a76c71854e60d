/*
 * Backs a CharSequence array property with a Bundle entry; when getCharSequenceArray returns null,
 * the read falls back to defaultValue, an empty array unless supplied.
 */
package app.delegates

import android.os.Bundle
import kotlin.reflect.KProperty

class CharSequenceArrayDelegate(key: String, defaultValue: Array<CharSequence> = emptyArray())
    : BundleValueDelegate<Array<CharSequence>>(key, defaultValue) {
    override fun getValue(thisRef: Bundle, property: KProperty<*>) = thisRef.getCharSequenceArray(key) ?: defaultValue

    override fun setValue(thisRef: Bundle, property: KProperty<*>, value: Array<CharSequence>) = thisRef.putCharSequenceArray(key, value)
}
