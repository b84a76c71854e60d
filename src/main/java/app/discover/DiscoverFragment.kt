/*
 * Shows a vertical list of discover sections that it gets from a view model, with pull-to-refresh,
 * a loading spinner and an error view built by the SDK configuration. The views are set up in
 * onCreateView and the view model is observed in onActivityCreated, so the lateinit fields are
 * filled before any data arrives. A non-empty item list hides the spinner and error view and goes
 * to the adapter; an error shows the error view only while the adapter is still empty. The
 * fragment is the click and scroll listener for every row type, and it navigates through
 * PCTActivity when that is the host and through PodcastSdk otherwise. ItemSpacingDecoration spaces
 * rows by view type, and scroll-to-end events are batched by a main-thread handler so that
 * impressions are flushed at most once per delay window.
 */
package app.discover

import app.discover.model.EpisodeUIModel
import app.discover.model.ListItem
import app.discover.model.PodcastListItem
import app.discover.model.ChannelEpisodeItem
import app.discover.model.ListEntry
import app.discover.model.SectionHeader
import model.ErrorState
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.R
import app.discover.adapter.DiscoverAdapter
import app.discover.adapter.MyFollowingCarouselAdapter
import app.resources.PodcastSdk
import app.ui.discover.ChannelRowViewHolder
import app.ui.discover.PlayRecordViewHolder
import app.ui.discover.PodcastItemViewHolder
import app.ui.discover.PodcastViewHolder
import app.ui.discover.TitleSubtitleViewHolder
import app.ui2.DeferredLoadFragment
import app.nav2.DiscoverDestination
import app.util.DensityUtil
import app.nav.Destinations
import com.valsatec.android.podcast.core.utils.view.BaseErrorView
import com.valsatec.android.podcast.follow.myfollow.MyFollowActivity
import com.valsatec.android.podcast.ui.common.activity.PCTActivity
import com.yahoo.mobile.client.android.libs.mango.Loader
import app.tracking.PodcastTracker
import app.model.ContentType
import app.view.ViewUtils
import podcast.ui.holders.EpisodeViewHolder
import podcast.playback.MediaPlaybackController
import podcast.ui.discover.DiscoverPageFragmentViewModel as DiscoverViewModel

/**
 * One instance implements all seven listener interfaces, so the same object is passed for every
 * listener parameter of DiscoverAdapter.
 */
class DiscoverFragment : DeferredLoadFragment(),
    EpisodeViewHolder.EventListener,
    PodcastViewHolder.PodcastClickListener,
    PodcastItemViewHolder.OnPodcastClickListener,
    PlayRecordViewHolder.PlayRecordClickListener,
    ChannelRowViewHolder.OnListScrolledListener,
    TitleSubtitleViewHolder.ItemClickListener,
    MyFollowingCarouselAdapter.MyFollowingCarouselEventHandler {

    private lateinit var recyclerView: RecyclerView
    private lateinit var discoverAdapter: DiscoverAdapter

    private lateinit var toolbar: Toolbar
    private lateinit var searchButton: ImageView
    private lateinit var loadingView: Loader
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var emptyView: BaseErrorView

    /**
     * Set while a delayed flush is pending, so that onScrolledToEnd posts no second runnable.
     */
    private var refreshScheduled = false
    private val tracker = PodcastTracker()
    private val refreshDelayMs = 1000L
    /**
     * Bound to the main looper, so the posted flush touches the tracker and refreshScheduled on
     * the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Created lazily on first access; the factory calls requireContext, so the first access must
     * happen while the fragment is attached.
     */
    private val viewModel by viewModels<DiscoverViewModel> {
        DiscoverViewModel.Factory(
            requireContext().applicationContext as Application,
            MediaPlaybackController.getInstance(requireContext())
        )
    }

    override fun createTracker(): DiscoverDestination {
        return DiscoverDestination()
    }

    /**
     * Also called by onRefresh, so tracked state starts over before new data is loaded.
     */
    override fun clearPlayback() {
        tracker.reset()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onPodcastsLoaded ignores empty lists, so the spinner stays visible until a non-empty
        // list or an error arrives.
        viewModel.listItems().observe(viewLifecycleOwner, ::onPodcastsLoaded)
        // Null error values are skipped, so onLoadError always receives a real ErrorState.
        viewModel.errorState().observe(viewLifecycleOwner) { it?.let(::onLoadError) }
        // This observer follows the view's lifecycle, so it is removed with the view; the null
        // checks skip the message if no view or context is available.
        viewModel.actionError.observe(viewLifecycleOwner, Observer {
            view?.let { v -> context?.let { ViewUtils.showErrorMessage(it, v) } }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_discover, container, false)
        recyclerView = view.findViewById(R.id.discover_recycler_view)
        recyclerView.apply {
            // With no animator, items replaced by submitItems change without change animations.
            itemAnimator = null
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            addItemDecoration(ItemSpacingDecoration())
            discoverAdapter = DiscoverAdapter(
                context,
                this@DiscoverFragment,
                this@DiscoverFragment,
                this@DiscoverFragment,
                this@DiscoverFragment,
                this@DiscoverFragment,
                this@DiscoverFragment,
                this@DiscoverFragment
            )
            adapter = discoverAdapter
        }
        toolbar = view.findViewById(R.id.toolbar)
        // mutate gives this drawable its own state, so the white tint is not applied to other
        // users of the same icon resource.
        toolbar.navigationIcon?.mutate()?.let {
            it.colorFilter = PorterDuffColorFilter(
                Color.WHITE,
                PorterDuff.Mode.SRC_ATOP
            )
        }
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
        toolbar.title = getString(R.string.discover_title)
        // The toolbar is hidden when the arguments exist and the flag is false or absent, since
        // Bundle.getBoolean defaults to false; with no arguments at all it stays visible.
        toolbar.visibility = if (arguments?.getBoolean(KEY_ENABLE_HEADER) == false) View.GONE else View.VISIBLE

        searchButton = view.findViewById(R.id.search_button)
        searchButton.visibility = if (PodcastSdk.sConfig.uiConfig.discoverPageConfig.enableHeaderSearchButton) View.VISIBLE else View.GONE
        searchButton.setOnClickListener {
            // The configured event handler may be null; the library opens either way.
            PodcastSdk.sConfig.uiConfig.discoverPageConfig.eventHandler?.onEvent()
            PodcastSdk.openLibrary(requireContext())
        }
        loadingView = view.findViewById(R.id.loadingView)
        loadingView.colorFilter = PorterDuffColorFilter(PodcastSdk.sConfig.resourcesConfig.accessibilityColor, PorterDuff.Mode.SRC_ATOP)
        // The spinner stays visible until the first non-empty list or an error arrives.
        loadingView.visibility = View.VISIBLE

        swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).apply {
            setColorSchemeColors(PodcastSdk.sConfig.resourcesConfig.accessibilityColor)
            setProgressBackgroundColorSchemeColor(
                ResourcesCompat.getColor(resources, R.color.colorNeutral01, null)
            )
            setOnRefreshListener(::onRefresh)
        }

        // The error view is created by the SDK configuration and placed into the placeholder container
        emptyView = view.findViewById<ViewGroup>(R.id.error_placeholder)
            .let { PodcastSdk.sConfig.viewFactory.createView(requireContext()).also { newView ->
                emptyView = newView
                // The SDK-built error view fills the placeholder in both dimensions and stays
                // hidden until onLoadError shows it.
                it.addView(newView, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
            }
        }.apply {
            visibility = View.GONE
            setEventHandler(object : BaseErrorView.EventHandler {})
        }
        // Outside PCTActivity the root view no longer reserves space for the system bars.
        if (activity !is PCTActivity) {
            view.fitsSystemWindows = false
        }
        return view
    }

    override fun onPodcastClick(podcast: ListEntry) {
        // The title is logged before navigating, so the click is tracked even if no context is
        // left to open the podcast.
        tracker.logPodcastClick(podcast.title)
        openPodcast(podcast.id)
    }

    override fun onResume() {
        super.onResume()
        // The following carousel is asked to update on every resume, not only on first load.
        viewModel.updateMyFollowing(800)
    }

    override fun onPlayRecordClick(episode: ChannelEpisodeItem) {
        // PCTActivity navigates to the audio destination in place; other hosts hand playback to
        // PodcastSdk. The click is tracked after either branch, even when the context is null.
        if (activity is PCTActivity) {
            (activity as? PCTActivity)?.navigate(Destinations.DestinationType.AUDIO, episode.podcastId, episode.episodeId)
        } else {
            context?.let { PodcastSdk.playEpisode(it, episode.episodeId, episode.podcastId, false) }
        }
        tracker.logPlayRecordClick(episode.title)
    }

    override fun onItemClick(context: Context, data: SectionHeader) {
        // Only a header whose listItem is a PodcastListItem reacts; clicks on other headers do
        // nothing.
        if (data.listItem is PodcastListItem) {
            openFollowList(context)
        }
    }

    override fun onItemClick(context: Context, podcastId: String, title: String) {
        tracker.logCarouselItemClick(title)
        openPodcast(podcastId)
    }

    override fun onSeeAllClick(context: Context) {
        openFollowList(context)
    }

    override fun onScrolledToEnd() {
        // The first call within a window schedules one flush, and later calls are dropped until it
        // runs. Example: calls at 0, 300 and 900 ms give a single flush at 1000 ms, and a call at
        // 1200 ms schedules the next one for 2200 ms.
        if (!refreshScheduled) {
            refreshScheduled = true
            scheduleRefresh()
        }
    }

    // Batches the tracker flush so repeated calls within the delay trigger it only once
    private fun scheduleRefresh() = handler.postDelayed({
        resetRefreshFlag()
    }, refreshDelayMs)

    override fun onPlay(episode: EpisodeUIModel) {
        // Tracking and playback run only in the login callback and only when it reports true;
        // otherwise the click has no effect.
        PodcastSdk.sConfig.clickDelegate.checkLogin { loggedIn ->
            if (loggedIn) {
                tracker.logDownloadClick(episode.trackingId, episode.title, episode.isDownloaded)
                viewModel.onEpisodeClicked(episode)
            }
        }
    }

    override fun onDetails(episode: EpisodeUIModel) {
        (view?.parent as? ViewGroup)?.let {
            tracker.logEpisodeClick(episode.trackingId)
            if (activity is PCTActivity) {
                (activity as? PCTActivity)?.navigate(
                    Destinations.DestinationType.AUDIO,
                    episode.podcastId,
                    episode.episodeId,
                    false
                )
            } else {
                context?.let { PodcastSdk.playEpisode(it, episode.episodeId, episode.podcastId, false) }
            }
        }
    }

    private fun onPodcastsLoaded(items: List<ListItem>) {
        // An empty list changes nothing, so the refresh indicator and spinner keep running.
        if (items.isNotEmpty()) {
            swipeRefreshLayout.isRefreshing = false
            loadingView.visibility = View.GONE
            emptyView.visibility = View.GONE
            discoverAdapter.submitItems(items)
            // Offsets depend on positions such as the last item and the last header, so every
            // decoration is recomputed after the list is replaced.
            recyclerView.invalidateItemDecorations()
        }
    }

    private fun onLoadError(e: ErrorState) {
        swipeRefreshLayout.isRefreshing = false
        loadingView.visibility = View.GONE
        // When content is already shown, an error only stops the indicators and the old list stays
        // visible.
        if (discoverAdapter.items.isEmpty()) {
            emptyView.setError(e)
            emptyView.visibility = View.VISIBLE
        }
    }

    private fun resetRefreshFlag() {
        tracker.flushImpressions()
        // Cleared after the flush so that the next scroll-to-end can schedule a new one.
        refreshScheduled = false
    }

    private fun onRefresh() {
        clearPlayback()
        viewModel.refresh()
    }

    private fun openFollowList(context: Context) {
        // The follow list opens limited to the podcast content type.
        startActivity(MyFollowActivity.Launcher.createIntent(context, listOf(ContentType.PODCAST)))
    }

    private fun openPodcast(podcastId: String) {
        // Same host split as episode clicks: in-app navigation under PCTActivity, otherwise
        // PodcastSdk, which is skipped when the context is null.
        if (activity is PCTActivity) {
            (activity as? PCTActivity)?.navigate(Destinations.DestinationType.PODCAST, contentId = podcastId)
        } else {
            context?.let { PodcastSdk.openPodcast(it, podcastId, false) }
        }
    }

    class ItemSpacingDecoration : RecyclerView.ItemDecoration() {
        /**
         * Kept across calls, so the result for a type 2 row depends on type 1 rows being measured
         * before the rows that follow them. Example: a type 1 row at 3 makes row 4 get 16dp on top
         * and row 5 get 20dp.
         */
        private var lastHeaderPosition: Int = 0

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // The position can be negative for a view that is no longer in the adapter; the
            // bottom-padding check below guards for that.
            val position = parent.getChildAdapterPosition(view)
            // Spacing depends on the adapter's view type
            when (parent.adapter?.getItemViewType(position)) {
                // Records this position for the type 2 rule below; the row is inset 20dp on each
                // side.
                1 -> {
                    lastHeaderPosition = position
                    outRect.top += DensityUtil.dpToPx(view.context, 12f)
                    outRect.left += DensityUtil.dpToPx(view.context, 20f)
                    outRect.right += DensityUtil.dpToPx(view.context, 20f)
                }
                4 -> {
                    outRect.top += DensityUtil.dpToPx(view.context, 16f)
                    outRect.left += DensityUtil.dpToPx(view.context, 20f)
                    outRect.right += DensityUtil.dpToPx(view.context, 20f)
                }
                6 -> {
                    outRect.top += DensityUtil.dpToPx(view.context, 16f)
                }
                3, 5 -> {
                    outRect.top += DensityUtil.dpToPx(view.context, 16f)
                }
                2 -> {
                    // Only the row directly after the last recorded type 1 row gets the smaller
                    // 16dp top gap.
                    outRect.top += DensityUtil.dpToPx(view.context, if (position == lastHeaderPosition + 1) 16f else 20f)
                    outRect.left += DensityUtil.dpToPx(view.context, 20f)
                    outRect.right += DensityUtil.dpToPx(view.context, 20f)
                }
                7 -> {
                    outRect.top += DensityUtil.dpToPx(view.context, 20f)
                }
            }
            // Only the final adapter item gets 20dp bottom padding, for example position 9 when
            // itemCount is 10.
            if (position >= 0 && parent.adapter?.itemCount == position + 1) {
                outRect.bottom += DensityUtil.dpToPx(view.context, 20f)
            }
        }
    }

    companion object {
        private const val KEY_ENABLE_HEADER = "key_enable_header"

        /**
         * The header flag is always written, so fragments built here decide toolbar visibility by
         * the flag alone; it defaults to shown.
         */
        fun newInstance(enableHeader: Boolean = true): DiscoverFragment {
            val fragment = DiscoverFragment()
            val args = Bundle()
            args.putBoolean(KEY_ENABLE_HEADER, enableHeader)
            fragment.arguments = args
            return fragment
        }
    }

}
