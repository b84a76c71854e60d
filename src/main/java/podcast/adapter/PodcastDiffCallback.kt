/*
 * Tells DiffUtil which rows in two ListItem lists are the same item and whether their shown data
 * changed. Items of different classes never match. Podcast, section header and list header items
 * match any item of their own class, so each is treated as a single updatable row. Episodes match
 * only when both item id and audio URL agree.
 */
package podcast.adapter

import androidx.recyclerview.widget.DiffUtil
import commonmodel.EpisodeUIModel
import commonmodel.ListHeaderUIModel
import commonmodel.ListItem
import podcastmodel.PodcastSectionHeaderUIModel
import podcastmodel.PodcastUIModel

internal class PodcastDiffCallback(
    private val oldList: List<ListItem>,
    private val newList: List<ListItem>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        // This class check also guards the cast to EpisodeUIModel below.
        if (oldItem::class.java != newItem::class.java) {
            return false
        }

        return when (oldItem) {
            is PodcastUIModel -> true
            is PodcastSectionHeaderUIModel -> true
            is EpisodeUIModel -> oldItem.getItemId() == (newItem as EpisodeUIModel).getItemId() && oldItem.audioUrl == newItem.audioUrl
            is ListHeaderUIModel -> true
            else -> false
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        // Content uses each model's equals, list headers always count as unchanged, and other
        // types count as changed.
        return when (oldItem) {
            is PodcastUIModel -> oldItem == newItem
            is PodcastSectionHeaderUIModel -> oldItem == newItem
            is EpisodeUIModel -> oldItem == newItem
            is ListHeaderUIModel -> true
            else -> false
        }
    }
}
