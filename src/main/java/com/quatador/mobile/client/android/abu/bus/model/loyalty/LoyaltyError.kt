package com.quatador.mobile.client.android.abu.bus.model.loyalty

/**
 * Error body of the membership API: {"error":{"code","message"}}.
 */
data class LoyaltyError(
    val error: Body?
) {
    data class Body(
        val code: Int?,
        val message: String?
    )
}
