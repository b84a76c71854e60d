/*
 * Copies an EpisodeItem's fields into a ChannelEpisodeItem and adds the given module and item
 * indexes.
 */
package app.discover.model

import podcast.data.item.EpisodeItem

object ChannelEpisodeFactory {
    fun create(episode: EpisodeItem, moduleIndex: Int, index: Int) =
        ChannelEpisodeItem(episode.podcastId, episode.episodeId, episode.title, episode.podcastTitle, episode.imageUrl, moduleIndex, index)
}
