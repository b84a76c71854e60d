/*
 * Looks up AuthSession objects by id in a shared mutable map, and a null id is looked up under the
 * empty-string key.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context

internal object ClientRegistry {
    @JvmField
    var clientCache: HashMap<String, AuthSession>? = HashMap()

    fun getClient(context: Context, id: String?): AuthSession {
        val actualId = id ?: ""
        // a missing entry gives a new, uncached session
        val client = clientCache?.getOrElse(actualId) { AuthSession(context) }
        return client!!
    }
}
