/*
 * Holds a delegated property value and lets subclasses veto or react to writes: setValue asks
 * beforeChange first and calls afterChange only after the new value is stored.
 */
package app.delegate

import app.reflect.KProperty0Base

abstract class ObservableProperty<V>(
    initialValue: V
) : ReadWriteProperty<Any?, V> {

    private var value = initialValue

    protected open fun beforeChange(property: KProperty0Base<*>, oldValue: V, newValue: V): Boolean =
        true

    protected open fun afterChange(property: KProperty0Base<*>, oldValue: V, newValue: V) {
    }

    override fun getValue(thisRef: Any?, property: KProperty0Base<*>): V {
        return value
    }

    override fun setValue(thisRef: Any?, property: KProperty0Base<*>, value: V) {
        val oldValue = this.value
        // A false from beforeChange keeps the old value and skips afterChange.
        if (!beforeChange(property, oldValue, value)) {
            return
        }
        this.value = value
        afterChange(property, oldValue, value)
    }

    override fun toString(): String = "ObservableProperty(value=$value)"
}
