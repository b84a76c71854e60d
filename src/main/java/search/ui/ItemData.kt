package search.ui

import app.discover.model.ListItem

/** The count row above the search results. */
data class ItemData(private val total: Int) : ListItem {
    fun count() = total
}
