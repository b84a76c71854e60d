package content

import app.model.ContentType

/** A followed item as the follow API lists it. */
data class UiOptionsItems(
    val id: String,
    val title: String,
    val type: ContentType,
    val subtitle: String?,
    val imageUrl: String?,
    val count: Int
)
