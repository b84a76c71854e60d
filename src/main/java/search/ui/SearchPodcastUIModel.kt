/*
 * Holds podcast episode fields as a ListItem, keeping description private.
 */
package search.ui

import app.discover.model.ListItem

data class SearchPodcastUIModel(
    val id: String,
    val title: String,
    val artistName: String,
    val cover: String,
    private val description: String
) : ListItem
