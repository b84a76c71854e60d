/*
 * Shows a fixed list of ListEntry rows, each inflated from the podcast layout and bound by a
 * PodcastViewHolder that reports clicks to the supplied handler.
 */
package app.discover.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.podcast.nav.LayoutRes
import app.ui.discover.PodcastViewHolder
import app.discover.model.ListEntry

class ChannelListAdapter(
    private val channels: List<ListEntry>,
    private val eventHandler: PodcastViewHolder.PodcastClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = channels.size

    /**
     * The cast holds because onCreateViewHolder only ever creates PodcastViewHolder, and rows are
     * read straight from the list by position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as PodcastViewHolder).bind(channels[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        PodcastViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutRes.podcast, parent, false),
            eventHandler
        )
}
