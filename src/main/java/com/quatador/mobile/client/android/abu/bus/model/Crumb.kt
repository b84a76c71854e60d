package com.quatador.mobile.client.android.abu.bus.model

/**
 * The crumb that the preference and membership requests carry.
 */
data class Crumb(
    val crumb: String?
)
