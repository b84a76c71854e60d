/*
 * Drives a mixed feed in which each row's kind comes from the model class of its item.
 * getItemViewType maps a model class to a TYPE_ constant, onCreateViewHolder maps that constant to
 * a holder and its click handler, and onBindViewHolder checks the holder class and casts the item
 * at that position to the matching model. submitItems replaces the items list and runs
 * DiscoverDiffCallback so RecyclerView gets fine-grained change events. The item-to-holder
 * pairings in these three methods must stay in step.
 */
package app.discover.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.podcast.nav.LayoutRes
import app.ui.discover.ChannelRowViewHolder
import app.ui.discover.GridChannelViewHolder
import app.ui.discover.HorizontalListViewHolder
import app.ui.discover.OpenBrowserViewHolder
import app.ui.discover.OpenBrowserViewHolder.BrowserLinkUIModel
import app.ui.discover.PlayRecordViewHolder
import app.ui.discover.PodcastItemViewHolder
import app.ui.discover.PodcastViewHolder
import app.ui.discover.SnapCarouselViewHolder
import app.ui.discover.TitleSubtitleViewHolder
import app.discover.model.EpisodeUIModel
import app.discover.model.ListItem
import app.discover.model.PodcastListItem
import app.discover.model.CarouselItem
import app.discover.model.ChannelEpisodeList
import app.discover.model.ChannelUIModel
import app.discover.model.SectionHeader
import podcast.ui.holders.EpisodeViewHolder
import podcast.ui.holders.EpisodeViewHolder.EventListener

/**
 * Each handler goes only to the holders of one row kind, and both channelEventHandler and
 * channelsEventHandler go to the carousel rows.
 */
class DiscoverAdapter(
    private val context: Context,
    private val sectionHeaderEventHandler: TitleSubtitleViewHolder.ItemClickListener,
    private val episodeViewHolderEventHandler: EventListener,
    private val channelEventHandler: PodcastViewHolder.PodcastClickListener,
    private val gridChannelEventHandler: PodcastItemViewHolder.OnPodcastClickListener,
    private val playRecordEventHandler: PlayRecordViewHolder.PlayRecordClickListener,
    private val channelsEventHandler: ChannelRowViewHolder.OnListScrolledListener,
    private val myFollowingCarouselEventHandler: MyFollowingCarouselAdapter.MyFollowingCarouselEventHandler
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every count, view type and bind reads this list, and submitItems changes it and notifies
     * RecyclerView.
     */
    val items = ArrayList<ListItem>()

    override fun getItemCount(): Int = items.size

    /**
     * A ChannelUIModel becomes the grid row and a PodcastListItem becomes the following carousel,
     * while any class not listed falls back to the page header type.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is OpenBrowserViewHolder.BrowserLinkUIModel -> TYPE_PAGE_HEADER
        is SectionHeader -> TYPE_SECTION_HEADER
        is CarouselItem -> TYPE_CAROUSEL
        is ChannelUIModel -> TYPE_GRID_CHANNEL_LIST
        is EpisodeUIModel -> TYPE_EPISODE
        is ChannelEpisodeList -> TYPE_EPISODE_CAROUSEL
        is PodcastListItem -> TYPE_MY_FOLLOWING_CAROUSEL
        else -> TYPE_PAGE_HEADER
    }

    /**
     * A null list is diffed as empty and leaves the adapter with no rows.
     */
    fun submitItems(newItems: List<ListItem>?) {
        val diffCallback =
            DiscoverDiffCallback(
                items,
                newItems ?: emptyList()
            )
        // The diff must run before the clear below, because the callback holds this same items
        // list as its old list, and clearing first would make it compare against nothing.
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        items.clear()
        newItems?.takeIf { it.isNotEmpty() }?.let { items.addAll(it) }
        // Dispatching after the list is refilled means any rebinding reads the new items. For
        // example, old [header, episode A] and new [header, episode B] with different ids give a
        // removal and an insertion at position 1.
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Dispatch goes by holder class, not by view type. If an item's class did not match the holder
     * made for its type, the cast would throw ClassCastException, and holders matching no branch
     * are left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when {
            holder is TitleSubtitleViewHolder -> {
                holder.bind(items[position] as SectionHeader)
            }
            holder is ChannelRowViewHolder -> {
                holder.bind(items[position] as CarouselItem)
            }
            holder is GridChannelViewHolder -> {
                holder.bind(items[position] as ChannelUIModel)
            }
            holder is EpisodeViewHolder -> {
                holder.bind(items[position] as EpisodeUIModel)
            }
            holder is OpenBrowserViewHolder -> {
                holder.bind(items[position] as BrowserLinkUIModel)
            }
            holder is HorizontalListViewHolder -> {
                holder.bind(items[position] as ChannelEpisodeList)
            }
            holder is SnapCarouselViewHolder -> {
                holder.bind(items[position] as PodcastListItem)
            }
            else -> { }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder  {
        return when (viewType) {
            TYPE_PAGE_HEADER -> OpenBrowserViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(LayoutRes.openBrowser, parent, false)
            )
            TYPE_SECTION_HEADER -> TitleSubtitleViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(LayoutRes.titleSubtitle, parent, false),
                sectionHeaderEventHandler
            )
            // Carousel and episode carousel rows inflate the same horizontalList layout but get
            // different holder classes and handlers.
            TYPE_CAROUSEL -> ChannelRowViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(LayoutRes.horizontalList, parent, false),
                channelEventHandler,
                channelsEventHandler
            )
            TYPE_EPISODE -> {
                EpisodeViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(LayoutRes.episode, parent, false),
                    episodeViewHolderEventHandler
                )
            }
            TYPE_EPISODE_CAROUSEL -> HorizontalListViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(LayoutRes.horizontalList, parent, false),
                playRecordEventHandler
            )
            TYPE_MY_FOLLOWING_CAROUSEL -> SnapCarouselViewHolder(
                LayoutInflater.from(parent.context).inflate(LayoutRes.snapCarousel, parent, false),
                myFollowingCarouselEventHandler
            )
            // The grid row builds its own view through the holder's create factory instead of
            // inflating it here.
            TYPE_GRID_CHANNEL_LIST -> GridChannelViewHolder.create(
                parent,
                gridChannelEventHandler
            )
            else -> { OpenBrowserViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(LayoutRes.openBrowser, parent, false)
            )
            }
        }
    }

    /**
     * These values tie getItemViewType to onCreateViewHolder, and each must stay distinct or two
     * row kinds would share one holder.
     */
    companion object {
        const val TYPE_PAGE_HEADER = 1
        const val TYPE_SECTION_HEADER = 2
        const val TYPE_CAROUSEL = 3
        const val TYPE_EPISODE = 4
        const val TYPE_EPISODE_CAROUSEL = 5
        const val TYPE_MY_FOLLOWING_CAROUSEL = 6
        const val TYPE_GRID_CHANNEL_LIST = 7
    }
}
