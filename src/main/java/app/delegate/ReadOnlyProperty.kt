/*
 * Read contract for property delegates, returning a value for a receiver and property.
 */
package app.delegate

import app.reflect.KProperty0Base

interface ReadOnlyProperty<in T, out V> {
    fun getValue(thisRef: T, property: KProperty0Base<*>): V
}
