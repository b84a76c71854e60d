/*
 * Declares an open, memberless subclass of BaseHolder, two levels under EmptyHolder.
 */
package io.stream

internal open class DerivedHolder : BaseHolder()
