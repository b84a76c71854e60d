package com.quatador.mobile.client.android.abu.bus.model.loyalty

/**
 * Body of a check-in action; the crumb is left out when null.
 */
data class DoActionPayload(
    val actionId: String,
    val crumb: String? = null
)
