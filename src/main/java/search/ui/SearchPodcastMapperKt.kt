/*
 * Maps an Episode to the search UI model, copying five fields by name.
 */
package search.ui

import podcast.data.item.Episode

fun Episode.toSearchPodcastUIModel(): SearchPodcastUIModel = SearchPodcastUIModel(
    id = id,
    title = title,
    cover = cover,
    artistName = artistName,
    description = description
)
