package episodes

import androidx.recyclerview.widget.DiffUtil
import app.bus.player.PlayerUIModel
import uimodel.EpisodeUIModel
import uimodel.ListHeaderUIModel
import uimodel.ListItem

/**
 * The old list must not change while calculateDiff runs.
 */
internal class EpisodeDiffCallback(
    private val oldList: List<ListItem>,
    private val newList: List<ListItem>
) : DiffUtil.Callback() {

    // Return the size of the old list
    override fun getOldListSize() = oldList.size

    // Return the size of the new list
    override fun getNewListSize() = newList.size

    // Check if items are the same based on their type
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Items match by class alone, so content comparison decides whether a row is rebound.
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        // Compare item types to ensure they are of the same type
        return oldItem::class == newItem::class
    }

    // Check if the contents of items are the same
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldList[oldItemPosition]
        val newItem = newList[newItemPosition]

        return when {
            // Headers are always reported unchanged and never rebound.
            oldItem is ListHeaderUIModel -> true // No change for ListHeaderUIModel
            oldItem is EpisodeUIModel -> {
                // Safe because DiffUtil only asks this for pairs that areItemsTheSame matched,
                // meaning the same class.
                newItem as EpisodeUIModel
                // Episode rows are compared field by field only at positions 0 and 2
                when (oldItemPosition) {
                    // These are old-list positions. They follow the adapter layout, 0 track and 2
                    // track info; any other episode row always counts as changed.
                    0 -> {
                        (oldItem).title == newItem.title &&
                                (oldItem).imageUrl == newItem.imageUrl &&
                                (oldItem).subtitle == newItem.subtitle
                        }
                    2 -> {
                        (oldItem).description == newItem.description &&
                                (oldItem).publishDate == newItem.publishDate
                        }
                    else -> false
                }
            }
            oldItem is PlayerUIModel -> {
                newItem as PlayerUIModel
                // Any change in playback state or speed rebinds the player row.
                oldItem.episodeUIModel .isPlaying == newItem.episodeUIModel.isPlaying &&
                        (oldItem).episodeUIModel.isBuffering == (newItem).episodeUIModel.isBuffering &&
                        (oldItem).episodeUIModel.position == (newItem).episodeUIModel.position &&
                        (oldItem).episodeUIModel.duration == (newItem).episodeUIModel.duration &&
                        (oldItem).episodeUIModel.isCompleted == (newItem).episodeUIModel.isCompleted &&
                        (oldItem).playSpeed == (newItem).playSpeed

            }
            else -> false
        }
    }
}
