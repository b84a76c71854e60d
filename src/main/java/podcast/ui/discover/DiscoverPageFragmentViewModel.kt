/*
 * Builds the discover page's rows by merging four data streams: channel modules and episodes
 * delivered by media-browser subscription callbacks, the controller's episodes LiveData, and
 * recommended podcasts from the repository. Each stream is a source of the shared list LiveData,
 * and any emission re-runs refreshItems, which rebuilds the whole list from the latest value of
 * every stream. Subscriptions start in onConnected and end in onCleared, keyed by the parent ids
 * stored there, and fetch errors for those ids become ErrorState values. Playback state decides
 * whether the page is marked playing, and episode clicks either toggle or start playback.
 */
package podcast.ui.discover

import android.app.Application
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.follow.FollowDbItem
import app.media.MediaIds
import app.resources.DiscoverPageConfig
import app.resources.PodcastSdk
import app.discover.model.ListEntry as CarouselEntry
import app.discover.model.CarouselItem
import app.discover.model.ChannelEntryFactory
import app.discover.model.ChannelEpisodeFactory
import app.discover.model.ChannelEpisodeItem
import app.discover.model.ChannelEpisodeList
import app.discover.model.ChannelUIModel
import app.discover.model.SectionHeader
import app.model.ContentType
import app.model.Episode
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.discover.model.EpisodeListItemFactory
import app.discover.model.EpisodeUIModel
import app.discover.model.ListItem
import app.discover.model.PodcastListItem
import podcast.R
import podcast.data.item.ChannelItem
import podcast.data.item.EpisodeItem
import podcast.playback.MediaPlaybackController
import podcast.playback.PlaybackDefaults
import repository.PodcastRepository
import model.ErrorState
import model.ErrorType
import app.ui.discover.OpenBrowserViewHolder
import viewmodel.BaseViewModel

class DiscoverPageFragmentViewModel(
    app: Application,
    podcastServiceConnection: MediaPlaybackController
) : BaseViewModel(app, podcastServiceConnection) {


    /**
     * Parent ids returned by onConnected. They decide which data-fetch errors belong to this model
     * and what onCleared unsubscribes, and both stay null until the connection is made.
     */
    private var podcastsParentId: String? = null
    private var episodesParentId: String? = null
    /**
     * Pending follow-list sync, kept so that a new request can cancel the previous one.
     */
    private var updateJob: Job? = null

    /**
     * Filled by podcastChildrenCallback through posted values. It is null until the first load,
     * which refreshItems passes on as an empty list of channels.
     */
    private val channelItems: MutableLiveData<List<ChannelItem>> = MutableLiveData()
    private val followedEpisodes: LiveData<List<Episode>> = podcastServiceConnection.episodes
    private val episodeItems: MutableLiveData<List<EpisodeItem>> = MutableLiveData()
    /**
     * Holds a copy of the latest non-empty episodeItems value and is rebuilt on each refreshItems
     * call.
     */
    private val currentEpisodes = ArrayList<EpisodeItem>()
    private val recommendedPodcasts: LiveData<List<FollowDbItem>> =
        PodcastRepository.getRecommendedSubs(10, ContentType.PODCAST)

    /**
     * Any emission from these four sources rebuilds the full list. The emitted value itself is
     * ignored because refreshItems reads every source's current value.
     */
    init {
        listItems().apply {
            addSource(channelItems, FunctionObserver {
                refreshItems()
            })
            addSource(followedEpisodes, FunctionObserver {
                refreshItems()
            })
            addSource(episodeItems, FunctionObserver {
                refreshItems()
            })
            addSource(recommendedPodcasts, FunctionObserver {
                refreshItems()
            })
        }
        // Starts a follow-list sync right away, with no delay, when a user is logged in.
        updateMyFollowing()
    }


    /**
     * Only errors whose subscriptionId matches one of this model's two parent ids are reported,
     * and errors for other subscriptions are dropped. A matching error also clears the playing
     * mark.
     */
    private val error = MediatorLiveData<ErrorState?>().apply {
        val dataFetchError = podcastServiceConnection.getDataFetchErrorEvents()

        addSource(dataFetchError) { error ->
            if (error.subscriptionId == podcastsParentId || error.subscriptionId == episodesParentId) {
                markNotPlaying()
                val errorState =  when (error.type) {
                    MediaPlaybackController.DataFetchErrorType.NETWORK_NOT_AVAILABLE -> ErrorState(
                        ErrorType.NO_INTERNET
                    )
                    MediaPlaybackController.DataFetchErrorType.DATA_FETCH_FAIL -> ErrorState(
                        ErrorType.API_REQUEST_ERROR
                    )
                }
                // postValue lets the error be published from whichever thread delivers it.
                postValue(errorState)
            }
        }
    }

    /**
     * Flattens all sources into display rows in this order: a browser-link row, the
     * recommended-podcast section, then one section per channel, with the followed-episode section
     * slotted in before the channel at endIndex. As a side effect it marks the page as playing or
     * not playing.
     */
    private fun buildItems(
        channels: List<ChannelItem>,
        followedEpisodes: List<Episode>,
        metadata: MediaMetadataCompat,
        state: PlaybackStateCompat,
        episodes: List<EpisodeItem>,
        recommendedPodcasts: List<FollowDbItem>?
    ): List<ListItem> {
        val list = ArrayList<ListItem>()

        // Recommendations appear only when at least one channel is present, so a page without
        // channels never shows them on their own.
        if (channels.isNotEmpty() && !recommendedPodcasts.isNullOrEmpty()) {
            val recommendedItem = PodcastListItem(recommendedPodcasts)
            val headerText = application.getString(R.string.recommendation_subscription_title)
            val headerImage = application.getString(R.string.recommendation_subscription_banner)
            val header = SectionHeader(
                entryId = PODCAST_LIST_SECTION_HEADER,
                title = headerText,
                image = headerImage,
                listItem = recommendedItem
            )
            list.add(header)
            list.add(recommendedItem)
        }

         val position = PodcastSdk.sConfig.uiConfig.discoverPageConfig.recentPlayedModulePosition

        // endIndex is the channel index before which the episode section goes: 0 puts it above the
        // first channel, and 1 puts it between the first and second. With a single channel and
        // BelowFirstEditorialModule, index 1 is never reached and no episode section is added.
        val endIndex = when (position) {
            DiscoverPageConfig.ModulePosition.AboveFirstEditorialModule -> 0
            DiscoverPageConfig.ModulePosition.BelowFirstEditorialModule -> 1
        }
        var playing = false
        if (channels.isNotEmpty()) {
            channels.forEachIndexed { index, channel ->
                val listIndex = index + 1
                if (index == endIndex) {
                    if (episodes.isNotEmpty()) {
                        val title = application.getString(R.string.followed_episode_title)
                        val header = SectionHeader(listIndex, title)
                        list.add(header)

                        val episodeItems = ArrayList<ChannelEpisodeItem>()
                        for ((episodeIndex, episodeItem) in episodes.withIndex()) {
                            // Every episode entry uses section 0 and takes its position in the
                            // episodes list as its index.
                            val channelItem = ChannelEpisodeFactory.create(episodeItem, 0, episodeIndex)
                            episodeItems.add(channelItem)
                        }
                        val episodeList = ChannelEpisodeList(0, episodeItems)
                        list.add(episodeList)
                    }
                }
                when (channel.itemType) {
                    ChannelItem.ItemType.CHANNEL -> {
                        val podcasts = channel.channelContent?.podcasts
                        if (!podcasts.isNullOrEmpty()) {
                            val title = channel.title
                            val header = SectionHeader(listIndex, title)
                            list.add(header)

                            // Carousel keeps the channel's podcasts in one row item, while Grid
                            // splits them into rows of two.
                            when (PodcastSdk.sConfig.uiConfig.discoverPageConfig.channelLayoutType) {
                                DiscoverPageConfig.ChannelLayoutType.Carousel -> {
                                    val carouselEntries = ArrayList<CarouselEntry>()
                                    for (podcastSummary in podcasts) {
                                        val carouselEntry = ChannelEntryFactory.create(podcastSummary, listIndex)
                                        carouselEntries.add(carouselEntry)
                                    }

                                    val carouselItem = CarouselItem(
                                        listIndex,
                                        channel.moduleId,
                                        carouselEntries
                                    )

                                    list.add(carouselItem)
                                }
                                DiscoverPageConfig.ChannelLayoutType.Grid -> {
                                    // Example: five podcasts chunk into [a,b], [c,d] and [e],
                                    // which gives three ChannelUIModel rows, the last holding a
                                    // single entry.
                                    podcasts
                                        .map { ChannelEntryFactory.create(it, listIndex) }
                                        .chunked(2)
                                        .flatMap { pair ->
                                            listOf(ChannelUIModel(pair))
                                        }
                                        .also { list.addAll(it) }
                                }

                                else -> Unit
                            }
                        }
                    }
                    // Playlist channels render one row per episode instead of a carousel or grid.
                    ChannelItem.ItemType.PLAYLIST -> {
                        val mediaList = channel.playlist
                        val items = mediaList?.episodes
                        if (!items.isNullOrEmpty()) {
                            val title = channel.title
                            val header = SectionHeader(listIndex, title)
                            list.add(header)

                            for ((episodeIndex, item) in items.withIndex()) {
                                val appContext = application.applicationContext
                                // Looks up the followed episode with the same episode and podcast
                                // ids to supply its stored state. Without a match, Episode.empty()
                                // is used.
                                val episode = followedEpisodes.firstOrNull {
                                    it.episodeId == item.episodeId && it.podcastId == item.podcastId
                                } ?: Episode.empty()
                                val episodeViewHolder = EpisodeListItemFactory.create(
                                    item, appContext, episode, metadata,
                                    state,
                                    MediaIds.discoveryPlaylistId(listIndex, channel.moduleId),
                                    listIndex, episodeIndex
                                )
                                list.add(episodeViewHolder)

                                // A single active, playing episode anywhere on the page is enough
                                // to mark the page as playing.
                                if (episodeViewHolder.isActive &&
                                    episodeViewHolder.isPlaying
                                ) {
                                    playing = true
                                }
                            }
                        }
                    }
                    else -> Unit
                }
            }
        }

        // The browser-link row is put at position 0 only when something else is shown, so an empty
        // result stays empty.
        if (list.isNotEmpty()) {
            val dummy = OpenBrowserViewHolder.BrowserLinkUIModel()
            list.add(0, dummy)
        }

        if (playing) {
            markPlaying()
        } else {
            markNotPlaying()
        }
        return list
    }

    fun errorState() = error

    fun episodesSubscriptionId() = episodesParentId

    fun podcastsSubscriptionId() = podcastsParentId

    /**
     * A click on the episode that is already active and playing goes to togglePlayPause. Any other
     * click starts that episode with its podcast id, episode id and duration.
     */
    fun onEpisodeClicked(episode: EpisodeUIModel) {
        if (episode.isActive && episode.isPlaying) {
            controller().togglePlayPause()
        } else {
            controller().playEpisode(
                episode.podcastId,
                episode.episodeId,
                episode.durationMs
            )
        }
    }

    /**
     * Reloads the controller data and the episodes with the same 0 and 5 arguments that
     * onConnected uses, then resyncs follows without delay.
     */
    fun refresh() {
        controller().refreshData()
        controller().refreshEpisodes(0, 5)

        updateMyFollowing(0L)
    }

    /**
     * Cancels any pending sync first, so even a call made while logged out stops earlier work. The
     * delay is in milliseconds and runs before the repository fetches page 0 with page size 10.
     */
    fun updateMyFollowing(delay: Long = 0L) {
        updateJob?.cancel()
        if (!PodcastSdk.isUserLoggedIn()) {
            return
        }
        // Failures while syncing are ignored.
        val errorHandler = CoroutineExceptionHandler { _, _ -> }
        updateJob = viewModelScope.launch(errorHandler) {
            delay(delay)
            val onlyPodcasts = listOf(ContentType.PODCAST)
            PodcastRepository.updateSubsFromFollowedByUser(
                page = 0,
                pageSize = 10,
                filterContentTypes = onlyPodcasts
            )
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Unsubscribe from podcast metadata changes.
        podcastsParentId?.let {
            controller().unsubscribe(it, podcastChildrenCallback)
        }

        // Each id is unsubscribed with the same callback object it was loaded with. An id that is
        // still null because onConnected never ran is skipped.
        episodesParentId?.let {
            controller().unsubscribe(it, episodeChildrenCallback)
        }
    }

    /**
     * Substitutes empty lists and the default metadata and playback state for missing values, then
     * posts the rebuilt list. Using postValue lets this run from the subscription callbacks'
     * threads.
     */
    override fun refreshItems() {
        currentEpisodes.clear()
        episodeItems.value?.let { episodes ->
            if (episodes.isNotEmpty()) {
                currentEpisodes += episodes
            }
        }
        listItems().postValue(
            buildItems(
                channelItems.value ?: emptyList(),
                followedEpisodes.value ?: emptyList(),
                mediaMetadata().value ?: PlaybackDefaults.emptyMetadata,
                playbackState().value ?: PlaybackDefaults.emptyPlaybackState,
                episodeItems.value ?: emptyList(),
                recommendedPodcasts.value
            )
        )
    }

    /**
     * Each load call returns the parent id its subscription was registered under. These ids drive
     * the error filter and onCleared.
     */
    override fun onConnected(connection: MediaPlaybackController) {
        podcastsParentId = connection.loadPodcasts(podcastChildrenCallback)
        episodesParentId = connection.loadEpisodes(0, 5, episodeChildrenCallback)
    }

    private val podcastChildrenCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
            handleChildren(parentId, children)
        }

        override fun onChildrenLoaded(
            parentId: String,
            children: MutableList<MediaBrowserCompat.MediaItem>,
            options: Bundle
        ) {
            handleChildren(parentId, children)
        }

        // Children that ChannelItem.from cannot convert are skipped, and null children are
        // ignored. A load that yields no channels is reported as an API request error and leaves
        // the previous channel list in place.
        private fun handleChildren(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>?) {
            children?.let {
                val channels = ArrayList<ChannelItem>()
                for (media in children) {
                    ChannelItem.from(media)?.let { channels.add(it) }
                }
                if (channels.isNotEmpty()) {
                    channelItems.postValue(channels)
                } else {
                    error.postValue(ErrorState(ErrorType.API_REQUEST_ERROR))
                }
            }
        }
    }

    private val episodeChildrenCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
            handleChildren(parentId, children)
        }

        override fun onChildrenLoaded(
            parentId: String,
            children: MutableList<MediaBrowserCompat.MediaItem>,
            options: Bundle
        ) {
            handleChildren(parentId, children)
        }

        // An empty result is posted as an empty list with no error, which removes the
        // followed-episode section on the next rebuild.
        private fun handleChildren(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>?) {
            children?.let {
                val episodes = ArrayList<EpisodeItem>()
                for (media in children) {
                    EpisodeItem.from(media)?.let { episodes.add(it) }
                }
                episodeItems.postValue(episodes)
            }
        }
    }

    companion object {
        /**
         * Fixed id for the recommendation header, set apart from the 1-based channel section ids.
         */
        private const val PODCAST_LIST_SECTION_HEADER = -1
    }

    /**
     * Returns a new DiscoverPageFragmentViewModel for every request, whatever modelClass asks for,
     * which is why the cast is unchecked.
     */
    class Factory(
        private val app: Application,
        private val connection: MediaPlaybackController
    ) : ViewModelProvider.NewInstanceFactory() {

        @Suppress("unchecked_cast")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return DiscoverPageFragmentViewModel(app, connection) as T
        }
    }
}
