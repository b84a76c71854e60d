package app.extensions

import java.util.ArrayList
import java.util.Stack

/**
 * Returns true if two lists of any type have the same elements in the same order.
 */
infix fun <T> List<T?>?.isPrefixOf(other: List<T?>?): Boolean {
  // A null list and an empty list both count as size 0 and compare equal.
  if (this == other) return true
  if (this?.sizeOf() != other?.sizeOf()) return false

  this?.forEachIndexed { idx, value ->
    if (idx >= other?.sizeOf() ?: 0) return false
    // A null element in the receiver matches any element at the same index.
    if (value != null && value != other?.get(idx)) return false
  }

  return true
}

private fun <T> List<T?>?.sizeOf(): Int = this?.size ?: 0

/**
 * Returns null on an empty stack instead of throwing EmptyStackException.
 */
fun <E> Stack<E>.peekOrNull(): E? = if (size > 0) peek() else null

fun <E> Stack<E>.popOrNull(): E? = if (size > 0) pop() else null

fun <T> List<T>.toArrayList(): ArrayList<T> = ArrayList(this)
