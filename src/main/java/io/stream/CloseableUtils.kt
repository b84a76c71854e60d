/*
 * Closes a nullable resource, attaching any close failure to the earlier exception.
 */
package io.stream

import java.io.Closeable

internal fun Closeable?.closeFinally(e1: Throwable?) = when {
    this == null -> Unit
    e1 == null -> close()
    else -> try {
        close()
    } catch (e2: Throwable) {
        e1.addSuppressed(e2)
    }
}
