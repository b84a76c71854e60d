package com.quatador.mobile.client.android.abu.bus.model.preference

/**
 * Error body of the preference API: {"error":{"code","message"}}. A code without a matching
 * [ErrorCode] is read as null.
 */
data class Error(
    val error: Body?
) {
    data class Body(
        val code: ErrorCode?,
        val message: String?
    )
}
