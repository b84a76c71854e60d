/*
 * Shows a fixed list of ChannelEpisodeItem entries, each in a PlayRecordViewHolder inflated from
 * the podcast layout that reports clicks to the supplied handler.
 */
package app.discover.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.podcast.nav.LayoutRes
import app.ui.discover.PlayRecordViewHolder
import app.discover.model.ChannelEpisodeItem

class PlayRecordAdapter(
    private val items: List<ChannelEpisodeItem>,
    private val eventHandler: PlayRecordViewHolder.PlayRecordClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = items.size

    /**
     * The cast holds because onCreateViewHolder only creates PlayRecordViewHolder, and each row is
     * read from the unchanging list by position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as PlayRecordViewHolder).bind(
            items[position]
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        PlayRecordViewHolder(
            LayoutInflater.from(parent.context).inflate(LayoutRes.podcast, parent, false),
            eventHandler
        )

}
