/*
 * Shows ListEntry items through ListAdapter, which diffs each submitted list against the current
 * one. Entries match by id and are redrawn when they are not equal, and holders come from
 * PodcastItemViewHolder.create with the click handler.
 */
package app.discover.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import app.ui.discover.PodcastItemViewHolder
import app.discover.model.ListEntry

class GridChannelListAdapter(
    private val eventHandler: PodcastItemViewHolder.OnPodcastClickListener
) : ListAdapter<ListEntry, PodcastItemViewHolder>(diffCallback) {

    override fun onBindViewHolder(holder: PodcastItemViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PodcastItemViewHolder =
        PodcastItemViewHolder.create(parent, eventHandler)

    companion object {
        // It keeps no state, so every instance can share this one callback.
        private val diffCallback = object : DiffUtil.ItemCallback<ListEntry>() {
            override fun areItemsTheSame(oldItem: ListEntry, newItem: ListEntry): Boolean =
                oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: ListEntry, newItem: ListEntry): Boolean =
                oldItem == newItem

        }
    }
}
