/*
 * Reports an auth attempt's outcome: success, or failure with an integer code.
 */
package com.quatador.mobile.platform.phoenix.core

internal interface AuthCallback {
    fun onError(errorCode: Int)
    fun onSuccess()
}
