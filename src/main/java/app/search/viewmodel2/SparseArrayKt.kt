package app.search.viewmodel2

import androidx.collection.SparseArrayCompat

/**
 * Builds a new set on every call, so changing the set never touches the array.
 */
private fun <E> SparseArrayCompat<E>.collectKeys(): MutableSet<Int> =
    (0 until size()).map(::keyAt).toMutableSet()

/** Returns the keys of this sparse array as a mutable set. */
internal fun <E> SparseArrayCompat<E>.keySet(): MutableSet<Int> = collectKeys()
