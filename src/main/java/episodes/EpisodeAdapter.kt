/*
 * Drives an episode RecyclerView whose row kind depends only on position: row 0 a track, row 1 the
 * player, row 2 track info, and later rows browser links. submitList diffs the new list against
 * the held one with EpisodeDiffCallback before swapping it in. Binding casts each item to its
 * holder's model, so positions 0 and 2 must hold an EpisodeUIModel and position 1 a PlayerUIModel.
 */
package episodes

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.bus.player.PlayerUIModel
import app.podcast.nav.LayoutRes
import app.tracks.PlayerViewHolder
import app.tracks.TrackInfoViewHolder
import app.tracks.TrackViewHolder
import podcast.ui.holders.BrowserLinkViewHolder
import uimodel.EpisodeUIModel
import uimodel.ListItem

class EpisodeAdapter(
    private val coverClickListener: TrackViewHolder.OnTrackClickListener,
    private val coverLoadListener: TrackViewHolder.OnImageLoadListener,
    private val playerActionListener: PlayerViewHolder.TrackActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Adapter-owned copy of the rows; only submitList changes it.
     */
    private val items: MutableList<ListItem> = mutableListOf()

    fun submitList(newList: List<ListItem>?) {
        // A null list is diffed and stored as empty, which removes every row.
        val diffCallback = EpisodeDiffCallback(items, newList.orEmpty())
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        // The callback reads this same list object, so clearing must wait until calculateDiff has
        // finished.
        items.clear()
        newList?.let { items.addAll(it) }
        // Dispatched after the swap so that rebinding reads the new items.
        diffResult.dispatchUpdatesTo(this)
    }

    // Get the item count for the RecyclerView
    override fun getItemCount() = items.size

    // Determine the view type based on the position of the item
    override fun getItemViewType(position: Int): Int {
        // For example, with five items, positions 3 and 4 both map to the browser-link type.
        return when (position) {
            0 -> VIEW_TYPE_TRACK
            1 -> VIEW_TYPE_PLAYER
            2 -> VIEW_TYPE_TRACK_INFO
            else -> VIEW_TYPE_BROWSER_LINK
        }
    }

    // Bind the view holder based on its type
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Browser-link rows bind without an item.
        when (holder) {
            is TrackViewHolder -> holder.bind(items[position] as EpisodeUIModel)
            is TrackInfoViewHolder -> holder.bind(items[position] as EpisodeUIModel)
            is PlayerViewHolder -> holder.bind(items[position] as PlayerUIModel)
            is BrowserLinkViewHolder -> holder.bind()
        }
    }

    // Define the view holder based on the view type
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any unrecognised type falls through to a browser-link holder.
        return when (viewType) {
            VIEW_TYPE_TRACK -> TrackViewHolder(
                LayoutInflater.from(parent.context).inflate(LayoutRes.trackItem, parent, false),
                coverClickListener,
                coverLoadListener
            )
            VIEW_TYPE_PLAYER -> PlayerViewHolder(
                LayoutInflater.from(parent.context).inflate(LayoutRes.playerItem, parent, false),
                playerActionListener
            )
            VIEW_TYPE_TRACK_INFO -> TrackInfoViewHolder(
                LayoutInflater.from(parent.context).inflate(LayoutRes.trackInfoItem, parent, false)
            )
            else -> BrowserLinkViewHolder(
                LayoutInflater.from(parent.context).inflate(LayoutRes.browserLinkItem, parent, false)
            )
        }
    }

    /**
     * Distinct type ids, returned by getItemViewType and matched in onCreateViewHolder.
     */
    companion object {
        private const val VIEW_TYPE_TRACK = 0x001
        private const val VIEW_TYPE_PLAYER = 0x002
        private const val VIEW_TYPE_TRACK_INFO = 0x003
        private const val VIEW_TYPE_BROWSER_LINK = 0x004
    }
}
