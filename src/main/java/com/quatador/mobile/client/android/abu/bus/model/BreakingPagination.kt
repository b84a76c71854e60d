package com.quatador.mobile.client.android.abu.bus.model

import com.google.gson.JsonObject

/**
 * Body of the next-page request: the pagination of the previous reply.
 */
data class BreakingPagination(
    val pagination: JsonObject
)

fun JsonObject.toBreakingPagination(): BreakingPagination = BreakingPagination(this)
