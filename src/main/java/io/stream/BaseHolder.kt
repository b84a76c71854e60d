/*
 * Declares an open, memberless subclass of EmptyHolder that DerivedHolder extends.
 */
package io.stream

internal open class BaseHolder : EmptyHolder()
