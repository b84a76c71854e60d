/*
 * Reports whether logging is on by checking if a volatile flag equals one.
 */
package com.quatador.mobile.platform.phoenix.core

internal object LogKeys {
    private const val ENABLED_CODE = 1
    @Volatile
    private var state = 0

    @JvmStatic
    fun isEnabled(): Boolean {
        return state == ENABLED_CODE
    }
}
