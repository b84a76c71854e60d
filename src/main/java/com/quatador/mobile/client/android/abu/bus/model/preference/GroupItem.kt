package com.quatador.mobile.client.android.abu.bus.model.preference

/**
 * A group without its items; id is null for a group the server has not created yet.
 */
data class GroupItem(
    val id: Int?,
    val name: String?
)
