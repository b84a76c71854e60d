/*
 * Tells DiffUtil how to match and compare discover feed rows between an old and a new list.
 * areItemsTheSame decides identity separately for each model class, and DiffUtil calls
 * areContentsTheSame only for pairs it has judged to be the same item.
 */
package app.discover.adapter

import androidx.recyclerview.widget.DiffUtil
import app.ui.discover.OpenBrowserViewHolder
import app.discover.model.EpisodeUIModel
import app.discover.model.ListItem
import app.discover.model.PodcastListItem
import app.discover.model.CarouselItem
import app.discover.model.ChannelEpisodeList
import app.discover.model.ChannelUIModel
import app.discover.model.SectionHeader

internal class DiscoverDiffCallback(
    private val oldList: List<ListItem>,
    private val newList: List<ListItem>
) : DiffUtil.Callback() {
    /**
     * A browser link row never counts as changed, so a diff does not rebind it. The other listed
     * kinds compare with ==, and unlisted kinds always count as changed.
     */
    override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
        val oldItem = oldList[oldPosition]
        val newItem = newList[newPosition]
        return when (oldItem) {
            is OpenBrowserViewHolder.BrowserLinkUIModel -> true
            is SectionHeader -> oldItem == newItem
            is ChannelUIModel -> oldItem == newItem
            is EpisodeUIModel -> oldItem == newItem
            is CarouselItem -> oldItem == newItem
            is ChannelEpisodeList -> oldItem == newItem
            is PodcastListItem -> oldItem == newItem
            else -> false
        }
    }

    override fun getNewListSize(): Int = newList.size

    override fun getOldListSize(): Int = oldList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]
        return when {
            // Rows of different classes are never the same item, and this check also keeps the
            // casts below from failing.
            oldItem::class != newItem::class -> return false
            // Any two page header rows match, as do any two section header rows, so
            // areContentsTheSame decides whether they changed.
            oldItem is OpenBrowserViewHolder.BrowserLinkUIModel -> true
            oldItem is SectionHeader -> true
            oldItem is CarouselItem -> return oldItem.id == (newItem as CarouselItem).id
            // zip stops at the shorter list, so extra channels are ignored: old ids [1, 2, 3]
            // against new [1, 2] still match, and an empty list on either side always matches.
            oldItem is ChannelUIModel -> {
                // Same when every channel paired by position has the same id
                return (newItem as? ChannelUIModel)?.podcasts?.let { newChannels ->
                    oldItem.podcasts.zip(newChannels).all { (oldChannel, newChannel) -> oldChannel.id == newChannel.id }
                } ?: false
            }
            oldItem is EpisodeUIModel -> return oldItem.id == (newItem as EpisodeUIModel).id && oldItem.title == newItem.title
            // Any two episode list rows match, so a change in one can only show up as a content
            // change.
            oldItem is ChannelEpisodeList -> return true
            oldItem is PodcastListItem -> return oldItem.items == (newItem as PodcastListItem).items
            else -> return false
        }
    }
}
