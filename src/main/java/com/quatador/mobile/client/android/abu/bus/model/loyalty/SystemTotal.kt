package com.quatador.mobile.client.android.abu.bus.model.loyalty

/**
 * Number of trees planted by all users.
 */
data class SystemTotal(
    val systemTotal: Int?
)
