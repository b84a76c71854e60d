package adapter

import app.model.ContentType

/** A row of the followed list. */
data class MyFollowAdapterItem(
    val id: String,
    val title: String,
    val type: ContentType,
    val subtitle: String?,
    val imageUrl: String?,
    val count: Int
)
