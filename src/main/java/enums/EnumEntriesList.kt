/*
 * Presents an array of enum constants as a read-only list whose membership and index lookups check
 * the slot at the element's ordinal instead of scanning.
 */
package enums

import java.io.Serializable

@PublishedApi
internal class EnumEntriesList<E : Enum<E>>(private val entries: Array<E>) : AbstractList<E>(), EnumEntries<E>, Serializable {
    override val size: Int get() = entries.size

    override fun get(index: Int): E {
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries[index]
    }

    override fun contains(element: E): Boolean {
        val ordinal = element.ordinal
        // getOrNull gives null for an ordinal past the array, so a constant not held at its own
        // ordinal slot yields false.
        return entries.getOrNull(ordinal) === element
    }

    override fun indexOf(element: E): Int {
        val ordinal = element.ordinal
        if (entries.getOrNull(ordinal) !== element) return -1
        return ordinal
    }

    /**
     * A constant can only match at its ordinal slot, so its first and last index are the same.
     */
    override fun lastIndexOf(element: E): Int = indexOf(element)
}
