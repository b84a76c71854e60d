/*
 * Carries an ErrorCode, which tells callers which title and message resources to show.
 */
package com.quatador.mobile.client.android.abu.bus.model.preference

class PreferenceException(
    message: String,
    val error: ErrorCode
) : Exception(message) {

    companion object {
        fun notImplementException(message: String): PreferenceException =
            PreferenceException("not implemented: $message", ErrorCode.Unspecified)
    }
}
