/*
 * Shows podcast search results in a RecyclerView as two row kinds: ItemData rows use
 * CountViewHolder, and SearchPodcastUIModel rows use CardViewHolder. The list stays null until
 * submitList is first called, and until then the adapter reports zero rows. Later submissions are
 * diffed against the previous list to produce change animations. Card clicks are mapped back to
 * the current item and forwarded to onPodcastItemClicked.
 */
package app.search.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.errors.MessageError
import app.podcast.nav.LayoutRes
import app.discover.model.ListItem
import app.ui.CardViewHolder
import app.ui.CountViewHolder
import search.ui.ItemData
import search.ui.SearchPodcastUIModel

class PodcastSearchAdapter(
    private val onPodcastItemClicked: (podcast: SearchPodcastUIModel) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<ListItem>? = null
    /**
     * requireNotNull throws IllegalArgumentException if this is called before any list has been
     * submitted.
     */
    private fun getItem(position: Int): ListItem = requireNotNull(items)[position]

    override fun getItemCount(): Int = items?.size ?: 0

    /**
     * The numbers 0 and 1 must match the branches in onCreateViewHolder. Any other ListItem
     * subtype throws MessageError here, before a holder is ever created.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is ItemData -> 0
        is SearchPodcastUIModel -> 1
        else -> throw MessageError("adapter view type: not implement, pos $position")
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A holder of any other type is left unbound.
        when (holder) {
            is CountViewHolder -> {
                holder.bind(getItem(position) as ItemData)
            }

            is CardViewHolder -> {
                holder.bind(getItem(position) as SearchPodcastUIModel)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            0 -> CountViewHolder(
                LayoutInflater.from(parent.context).inflate(LayoutRes.COUNT, parent, false)
            )
            1 -> CardViewHolder(
                LayoutInflater.from(parent.context).inflate(LayoutRes.CARD, parent, false)
            ) {
                // Reads the position at click time rather than at bind time, so a row that has
                // moved still reports its current item. Clicks during a layout change, which give
                // NO_POSITION, are ignored.
                val pos = it.adapterPosition
                if (pos == RecyclerView.NO_POSITION) return@CardViewHolder
                // Only SearchPodcastUIModel items are forwarded, so clicks on other item types are
                // ignored.
                when (val item = getItem(pos)) {
                    is SearchPodcastUIModel -> onPodcastItemClicked(item)
                }
            }

            else -> throw MessageError("onCreateViewHolder: not implement, type $viewType")
        }

    fun submitList(list: List<ListItem>) {
        val old: List<ListItem>? = items
        items = list
        // The first submission has no old list to diff against, so the whole new range is
        // notified as inserted.
        if (old == null) notifyItemRangeInserted(0, list.size)
        else DiffUtil.calculateDiff(PodcastDiffCallback(list, old)).dispatchUpdatesTo(this)
    }

    companion object

    private class PodcastDiffCallback(
        private val newItems: List<ListItem>,
        private val oldItems: List<ListItem>
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldItems.size

        override fun getNewListSize(): Int = newItems.size

        /**
         * Uses reference identity. An equal but newly created item therefore counts as a different
         * item and is animated as a remove and an insert rather than a change.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldItems[oldItemPosition] === newItems[newItemPosition]

        /**
         * This is only reached for pairs that passed areItemsTheSame, which here means the same
         * instance. Matching types then compare equal, while mixed types return false.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldItems[oldItemPosition]
            val newItem = newItems[newItemPosition]

            return when {
                oldItem is SearchPodcastUIModel && newItem is SearchPodcastUIModel -> oldItem == newItem

                oldItem is ItemData && newItem is ItemData -> oldItem == newItem

                else -> false
            }
        }
    }
}
