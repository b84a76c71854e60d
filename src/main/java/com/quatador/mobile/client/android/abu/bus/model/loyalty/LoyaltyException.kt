package com.quatador.mobile.client.android.abu.bus.model.loyalty

/**
 * A membership API error; errorCode is the code of the error body, e.g. 403 for a forbidden
 * account.
 */
class LoyaltyException(
    val errorMessage: String,
    val errorCode: Int?
) : Exception(errorMessage)
