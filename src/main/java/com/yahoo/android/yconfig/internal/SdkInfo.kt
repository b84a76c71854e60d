/*
 * Holds an SDK package name and version, with equality and hashing over both fields so instances
 * work as map keys or set entries.
 */
package com.yahoo.android.yconfig.internal

internal class SdkInfo(val packageName: String, val version: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SdkInfo) return false

        if (packageName != other.packageName) return false
        if (version != other.version) return false

        return true
    }

    override fun hashCode(): Int {
        var result = packageName.hashCode()
        result = 31 * result + version.hashCode()
        return result
    }

    override fun toString(): String {
        return "$packageName:$version"
    }
}
