package app.util

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

object ListUtils {
    /**
     * An immutable copy, so later changes to the source list (the parsers reuse and clear theirs)
     * don't reach the result.
     */
    fun <T> copyList(list: List<T>): ImmutableList<T> = list.toImmutableList()
}
