/*
 * Shows a podcast screen in a RecyclerView from one list of ListItem: a podcast row, section
 * headers, episodes and browser-link rows. submitList diffs the current and new lists with
 * PodcastDiffCallback, replaces the contents, then dispatches the computed changes so rows update
 * individually. getItemViewType maps each item's class to a view type, onCreateViewHolder maps
 * that type to a layout and holder, and onBindViewHolder casts the item back for binding. The
 * listeners passed in are handed to the holders created here.
 */
package podcast.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.valsatec.android.podcast.follow.view.FollowButton
import commonmodel.EpisodeUIModel
import commonmodel.ListItem
import podcast.R
import podcast.ui.holders.BrowserLinkViewHolder
import podcast.ui.holders.EpisodeViewHolder
import podcastmodel.PodcastSectionHeaderUIModel
import podcastmodel.PodcastUIModel
import podcastview.PodcastViewHolder
import podcastview.SectionHeaderViewHolder

class PodcastAdapter(
    private val sortClickListener: SectionHeaderViewHolder.SortClickListener,
    private val episodeClickListener: EpisodeViewHolder.EpisodeClickListener,
    private val onFollowButtonClickedListener: FollowButton.FollowButtonClickListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Owned by the adapter: submitted items are copied into it, so later changes to a caller's
     * list do not alter the shown rows.
     */
    private val list = ArrayList<ListItem>()

    fun submitList(list: List<ListItem>?) {
        // The diff must run before the list is cleared, because the callback reads this same list
        // object; a null list counts as empty. Example: old [podcast, ep1], new [podcast, ep1,
        // ep2] gives one insertion at position 2.
        val diffResult = DiffUtil.calculateDiff(
            PodcastDiffCallback(oldList = this.list, newList = list ?: listOf())
        )
        this.list.clear()
        list?.let {
            if (it.isNotEmpty()) {
                this.list.addAll(it)
            }
        }
        // Dispatch comes after the list holds the new items, so notified positions agree with
        // getItemCount.
        diffResult.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int = list.size

    override fun getItemViewType(position: Int): Int {
        // Any item that is not one of the three known models, such as a list header, is shown as a
        // browser-link row.
        return when (list[position]) {
            is PodcastUIModel -> VIEW_TYPE_PODCAST
            is PodcastSectionHeaderUIModel -> VIEW_TYPE_SECTION_HEADER
            is EpisodeUIModel -> VIEW_TYPE_EPISODE
            else -> TYPE_BROWSER_LINK
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        // The casts rely on the holder having been created for the view type of the same
        // position's class; browser-link rows bind no data.
        when (holder) {
            is PodcastViewHolder -> {
                holder.bind(list[i] as PodcastUIModel)
            }
            is EpisodeViewHolder -> {
                holder.bind(list[i] as EpisodeUIModel)
            }
            is BrowserLinkViewHolder -> {
                holder.bind()
            }
            is SectionHeaderViewHolder -> {
                holder.bind(list[i] as PodcastSectionHeaderUIModel)
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        i: Int
    ): RecyclerView.ViewHolder {
        val view: View
        val viewHolder: RecyclerView.ViewHolder
        when (i) {
            VIEW_TYPE_PODCAST -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.podcast_item,
                        parent,
                        false
                    )
                viewHolder = PodcastViewHolder(view,onFollowButtonClickedListener)
            }
            VIEW_TYPE_SECTION_HEADER -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.section_header_item,
                        parent,
                        false
                    )
                viewHolder = SectionHeaderViewHolder(view, sortClickListener)
            }
            VIEW_TYPE_EPISODE -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.episode_item,
                        parent,
                        false
                    )
                viewHolder = EpisodeViewHolder(view, episodeClickListener)
            }
            TYPE_BROWSER_LINK -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.browser_link_item,
                        parent,
                        false
                    )
                viewHolder = BrowserLinkViewHolder(view)
            }
            else -> {
                view = LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.browser_link_item,
                        parent,
                        false
                    )
                viewHolder = BrowserLinkViewHolder(view)
            }
        }
        return viewHolder
    }

    /**
     * Distinct ids, used only to pass view types between getItemViewType and onCreateViewHolder.
     */
    companion object {
        private const val VIEW_TYPE_PODCAST = 1
        private const val VIEW_TYPE_SECTION_HEADER = 2
        private const val VIEW_TYPE_EPISODE = 3
        private const val TYPE_BROWSER_LINK = 4
    }
}
