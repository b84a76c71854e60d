/*
 * Extends the read contract with a setter, so a delegate can also store values.
 */
package app.delegate

import app.reflect.KProperty0Base

interface ReadWriteProperty<in T, V> : ReadOnlyProperty<T, V> {
    fun setValue(thisRef: T, property: KProperty0Base<*>, value: V)
}
