/*
 * Declares an open class with no members of its own; BaseHolder and DerivedHolder build on it.
 */
package io.stream

internal open class EmptyHolder
