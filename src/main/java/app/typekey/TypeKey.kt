/*
 * Keys by a Kotlin class: equality and hash use only the KClass, while value comes from
 * typeKeyName and is shown by toString.
 */
package app.typekey

import kotlin.reflect.KClass

class TypeKey(private val type: KClass<*>) : KeyValue {

    override val value: String = typeKeyName(type)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TypeKey) return false

        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        return type.hashCode()
    }

    override fun toString(): String = "q:'$value'"
}
