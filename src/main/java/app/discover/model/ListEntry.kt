package app.discover.model

/** One podcast of a channel. */
data class ListEntry(
    val id: String,
    val title: String,
    val description: String,
    val imageUrl: String?,
    val listIndex: Int
)
