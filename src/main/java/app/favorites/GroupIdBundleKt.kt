/*
 * Reads and writes a Bundle's group id under one key through IntBundleDelegate.
 */
package app.favorites

import android.os.Bundle
import app.delegates.IntBundleDelegate

fun Bundle.readGroupId(): Int {
    return groupId
}

fun Bundle.writeGroupId(param: Int) {
    groupId = param
}

private var Bundle.groupId by IntBundleDelegate("bundle.key.group.id", -1)
