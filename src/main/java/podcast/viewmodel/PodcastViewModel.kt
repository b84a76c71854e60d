/*
 * Backs one podcast's screen by loading the podcast through the media connection, joining it with
 * the shared episode list and playback state, and posting a flat list of rows to itemsLiveData.
 * Loading starts in onConnected, whose callback stores the podcast in podcastLiveData. Each change
 * there or in the episode list runs refreshItems, which rebuilds every row through buildItems.
 * subscribeBrowse needs that podcast's playlist subscription id, so it does nothing before the
 * first podcast arrives. Its pages are merged into the held podcast. Fetch errors reach
 * errorLiveData only for the two subscription ids held here, and onCleared releases both.
 */
package podcast.viewmodel

import podcast.ui.list.EpisodeListItemFactory
import podcast.ui.list.EpisodeUIModel
import podcast.ui.list.ListHeaderUIModel
import podcast.ui.list.ListItem
import podcast.ui.base.BaseViewModel
import podcast.ui.details.PodcastItemFactory
import podcast.ui.details.PodcastSectionHeaderUIModel
import podcast.ui.details.PodcastUIModel
import podcast.ui.error.ErrorState
import podcast.ui.error.ErrorType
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
import podcast.data.item.Episode
import podcast.data.media.PodcastMediaItem
import podcast.playback.MediaPlaybackController
import podcast.playback.MediaPlaybackController.DataFetchError
import podcast.playback.MediaPlaybackController.DataFetchErrorType
import podcast.playback.PlaybackDefaults

class PodcastViewModel(
    app: Application, podcastServiceConnection: MediaPlaybackController,
    private val podcastId: String
) : BaseViewModel(app, podcastServiceConnection) {

    /**
     * Id from loadEpisodesByPodcast; null before onConnected and after unsubscribeError.
     */
    private var fetchRequestId: String? = null
    /**
     * Id of the current page load from subscribeBrowse; at most one is held, because each new load
     * drops the previous one first.
     */
    private var pendingLoadId: String? = null
    /**
     * Podcast header model from the latest buildItems run; null until a podcast has arrived.
     */
    private var nowPlaying: PodcastUIModel? = null

    /**
     * Set by errorCallback and mutated in place by browseCallback; each post triggers a full
     * rebuild of the rows.
     */
    private val podcastLiveData = MutableLiveData<PodcastMediaItem>()
    private val episodesLiveData: LiveData<List<Episode>> = podcastServiceConnection.episodes
    val errorLiveData = MediatorLiveData<ErrorState>()

    /**
     * With both sources registered, a change to either the podcast or the episode list rebuilds
     * the whole row list.
     */
    init {
        itemsLiveData.addSource(podcastLiveData, PlaylistRefresher())
        itemsLiveData.addSource(episodesLiveData, EpisodesRefresher())
        errorLiveData.addSource(
            podcastServiceConnection.dataFetchError, ConnectionErrorMapper()
        )
    }

    /**
     * Ignores the posted value; refreshItems reads the current podcast straight from
     * podcastLiveData.
     */
    private inner class PlaylistRefresher : (PodcastMediaItem) -> Unit {
        override fun invoke(podcast: PodcastMediaItem) {
            refreshItems()
        }
    }

    /**
     * Ignores the list; refreshItems reads episodesLiveData.value, or an empty list when that is
     * null.
     */
    private inner class EpisodesRefresher : (List<Episode>) -> Unit {
        override fun invoke(list: List<Episode>) {
            refreshItems()
        }
    }

    private inner class ConnectionErrorMapper : (DataFetchError) -> Unit {
        override fun invoke(error: DataFetchError) {
            // Only errors of this view model's own subscriptions are shown
            if (error.subscriptionId == fetchRequestId || error.subscriptionId == pendingLoadId) {
                // postValue delivers later, so errorLiveData.value read right after this call may
                // still hold the previous state.
                errorLiveData.postValue(
                    when (error.type) {
                        DataFetchErrorType.NETWORK_NOT_AVAILABLE -> ErrorState(ErrorType.NO_INTERNET)
                        DataFetchErrorType.DATA_FETCH_FAIL -> ErrorState(ErrorType.NO_CONTENT)
                    }
                )
            }
        }
    }

    /**
     * Merges a newly loaded page into the podcast already held; a page that arrives before any
     * podcast is held is dropped.
     */
    private val browseCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(
            parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>, extras: Bundle
        ) {
            // Only the first child is examined; an empty result or a child of another type changes
            // nothing.
            children.firstOrNull()?.let { added ->
                if (added is PodcastMediaItem) {
                    val oldPodcast = podcastLiveData.value
                    if (oldPodcast != null) {
                        val newSubscription = added.playlist?.episodes

                        // Skip the update when every loaded episode is already in the playlist
                        if (!newSubscription.isNullOrEmpty() && (
                                    (oldPodcast.playlist?.episodes != null &&
                                    !oldPodcast.playlist!!.episodes.containsAll(added.playlist!!.episodes)
                                    ) || oldPodcast.playlist?.episodes == null
                                    )
                        ) {
                            // Example: the held playlist has episodes A and B, and the page brings
                            // B and C. C is missing, so the playlist is replaced by B and C, and A
                            // drops out. A page with only A, or A and B, is skipped. Membership is
                            // checked with equals.
                            oldPodcast.playlist = added.playlist
                            // The same mutated object is posted again so observers are notified,
                            // and PlaylistRefresher then rebuilds the rows.
                            podcastLiveData.postValue(oldPodcast)
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the podcast loaded by onConnected, or posts NO_CONTENT when the first child is not a
     * PodcastMediaItem.
     */
    private val errorCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        private fun handleChildren(
            parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>, bundle: Bundle?
        ) {
            // An empty result posts neither a podcast nor an error.
            children.firstOrNull()?.let { podcast ->
                when (podcast) {
                    is PodcastMediaItem -> {
                        podcastLiveData.postValue(podcast)
                    }

                    else -> errorLiveData.postValue(
                        ErrorState(ErrorType.NO_CONTENT)
                    )
                }
            }
        }


        // Both overloads route here, so results are handled the same with or without extras.
        override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) =
            handleChildren(parentId, children, null)

        override fun onChildrenLoaded(
            parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>, extras: Bundle
        ) = handleChildren(parentId, children, extras)

    }

    /**
     * Set as a side effect of buildItems, so it reflects the last rebuild.
     */
    fun getNowPlayingItem(): PodcastUIModel? {
        return nowPlaying
    }

    /**
     * Each step does nothing once its id is null, so repeated calls release nothing further.
     */
    private fun unsubscribeAll() {
        unsubscribeError()
        unsubscribeBrowse()
    }

    /**
     * Clearing the id also stops ConnectionErrorMapper from forwarding errors for that load.
     */
    private fun unsubscribeBrowse() {
        pendingLoadId?.let {
            connection.unsubscribe(it, browseCallback)
            pendingLoadId = null
        }
    }
    private fun unsubscribeError() {
        fetchRequestId?.let {
            connection.unsubscribe(it, errorCallback)
            fetchRequestId = null
        }
    }

    /**
     * Row order: podcast header, section header, one row per playlist episode in playlist order,
     * then a trailing ListHeaderUIModel; three episodes give six rows.
     */
    private fun buildItems(
        podcast: PodcastMediaItem, episodes: List<Episode>,
        metadata: MediaMetadataCompat, playbackState: PlaybackStateCompat
    ): List<ListItem> {
        // Local flag, separate from the nowPlaying property that the next line sets through
        // this@PodcastViewModel.
        var nowPlaying = false
        return emptyList<ListItem>().toMutableList().apply {
            add(PodcastItemFactory.create(podcast).apply { this@PodcastViewModel.nowPlaying = this })
            add(PodcastSectionHeaderUIModel(podcastId))
            podcast.playlist?.episodes?.forEachIndexed { index, playlistEpisode ->
                val episode = episodes.firstOrNull {
                    it.episodeId == playlistEpisode.episodeId
                            && it.podcastId == playlistEpisode.podcastId
                } ?: Episode.empty()
                val item: EpisodeUIModel = EpisodeListItemFactory.create(
                    playlistEpisode, getApplication<Application>().applicationContext, episode,
                    metadata, playbackState, index = index
                )
                add(item)
                // The player shows only when some row is both current and playing; a current but
                // paused episode hides it.
                if (item.isCurrent && item.isPlaying) {
                    nowPlaying = true
                }

            }
            add(ListHeaderUIModel())
            when (nowPlaying) {
                true -> showPlayer()
                else -> hidePlayer()
            }
        }
    }

    fun playEpisode(episode: EpisodeUIModel) {
        // Tapping the episode that is current and playing toggles play/pause; any other episode
        // starts at its resume position.
        if (episode.isCurrent && episode.isPlaying) {
            connection.togglePlayPause()
        } else {
            connection.playEpisode(
                episode.podcastId, episode.episodeId, episode.resumePosition
            )
        }
    }

    fun subscribeBrowse() {
        // Drops any earlier page load first, so only one browse subscription stays live.
        unsubscribeBrowse()
        podcastLiveData.value?.playlist?.subscription?.subscriptionId?.let { parentId ->
            // The id may arrive as the literal text "null"
            if (parentId != "null") {
                pendingLoadId = connection.loadEpisodesPage(
                podcastId, parentId, browseCallback
                )
            }
        }

    }

    /**
     * Stops page loading and asks the connection to refresh this podcast; the subscription from
     * onConnected stays.
     */
    fun unsubscribe() {
        unsubscribeBrowse()
        connection.refreshPodcast(podcastId)
    }

    override fun onCleared() {
        super.onCleared()
        unsubscribeAll()
    }

    /**
     * Does nothing until a podcast is held; missing episodes, metadata or playback state fall back
     * to empty defaults, so rows are still built.
     */
    override fun refreshItems() {
        podcastLiveData.value?.let { podcast ->
            itemsLiveData.postValue(
                buildItems(
                    podcast,
                    episodesLiveData.value ?: emptyList(),
                    metadataLiveData.value ?: PlaybackDefaults.emptyMetadata,
                    playbackStateLiveData.value ?: PlaybackDefaults.emptyPlaybackState
                )
            )
        }
    }

    /**
     * Its returned id is the one ConnectionErrorMapper matches against.
     */
    override fun onConnected(connection: MediaPlaybackController) {
        fetchRequestId =
            connection.loadEpisodesByPodcast(podcastId, errorCallback)
    }

    class PodcastViewModelFactory(
        private val app: Application,
        private val connection: MediaPlaybackController,
        private val podcastId: String
    ) :
        ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Always builds a PodcastViewModel, whatever modelClass asks for; the unchecked cast
            // relies on callers requesting this type.
            return PodcastViewModel(app, connection, podcastId) as T
        }
    }

    companion object
}
