package app.discover.model

/** A section title; listItem is the list that the section's "see all" opens. */
data class SectionHeader(
    val entryId: Int,
    val title: String,
    val subtitle: String? = null,
    val image: String? = null,
    val listItem: ListItem? = null
) : ListItem
