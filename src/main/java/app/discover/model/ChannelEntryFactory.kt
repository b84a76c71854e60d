/*
 * Turns an Episode into a ListEntry tagged with its list position.
 */
package app.discover.model

import podcast.data.item.Episode

object ChannelEntryFactory {
    fun create(podcast: Episode, listIndex: Int) =
        ListEntry(podcast.id, podcast.title, podcast.description, podcast.cover, listIndex)
}
