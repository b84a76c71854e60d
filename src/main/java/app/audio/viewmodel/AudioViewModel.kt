/*
 * Backs a single-episode player screen by subscribing through the playback controller for one
 * podcast and episode pair. It rebuilds a list of episode row, player controls and header whenever
 * the loaded item, the stored episode state or the play speed changes. The init block wires those
 * sources and the error mapping, onConnected starts the load and keeps its subscription id, and
 * onCleared drops the subscription. Control methods act only while the controller's metadata
 * matches this view model's ids, except skipToPrevious, which starts this episode otherwise.
 */
package app.audio.viewmodel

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
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import app.bus.player.toPlayerUIModel
import app.data.model.Episode
import app.error.ErrorState
import app.error.ErrorType
import app.media.matchesEpisodeIds
import app.ui.model.EpisodeUIModel
import app.ui.model.ListHeaderUIModel
import app.ui.model.ListItem
import app.ui.model.toEpisodeUIModel
import app.viewmodel.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import podcast.data.item.EpisodeItem
import podcast.playback.MediaPlaybackController
import podcast.playback.MediaPlaybackController.DataFetchErrorType
import podcast.playback.PlaybackDefaults

class AudioViewModel(
    app: Application,
    connection: MediaPlaybackController,
    private val podcastId: String,
    private val episodeId: String
) : BaseViewModel(app, connection) {

    private val podcastData = MutableLiveData<EpisodeItem>()
    private val episodeData: LiveData<Episode>
    private val playbackSpeed: MutableLiveData<Float>
    val errorData: MediatorLiveData<ErrorState>

    /**
     * Both onChildrenLoaded overloads go through handleChildren, which looks only at the first
     * child: an EpisodeItem lands in podcastData and so triggers updateItems, while an empty list
     * or any other type posts a NO_CONTENT error.
     */
    private val subscriptionCallback = object : MediaBrowserCompat.SubscriptionCallback() {

        private fun handleChildren(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
            val firstItem = children.firstOrNull()
            when (firstItem) {
                is EpisodeItem -> {
                    podcastData.postValue(firstItem)
                }
                else -> {
                    errorData.postValue(ErrorState(type = ErrorType.NO_CONTENT))
                }
            }
        }

        override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
            handleChildren(parentId, children)
        }

        override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>, options: Bundle) {
            handleChildren(parentId, children)
        }
    }

    /**
     * Set in onConnected; it filters fetch errors to this screen's load and is the key passed to
     * unsubscribe in onCleared.
     */
    var subscriptionId: String? = null
        private set

    var currentItem: EpisodeUIModel? = null
        private set

    /**
     * The list order is fixed: index 0 is the episode row, which skipToPrevious reads back, then
     * the player model, then the header. It also stores currentItem and kicks off position updates
     * as side effects.
     */
    private fun buildPlaylistItems(
        item: EpisodeItem,
        episodeState: Episode,
        mediaMetadata: MediaMetadataCompat,
        playbackState: PlaybackStateCompat,
        speed: Float
    ): List<ListItem> {
        val items = mutableListOf<ListItem>()
        val context = getApplication<Application>().applicationContext
        val episodeItem = item.toEpisodeUIModel(
            context = context,
            episodeState = episodeState,
            metadata = mediaMetadata,
            playbackState = playbackState,
            simplePlayer = true
        )
        currentItem = episodeItem
        items += episodeItem
        items += item.toPlayerUIModel(
            context = getApplication<Application>().applicationContext,
            episodeState = episodeState,
            metadata = mediaMetadata,
            playbackState = playbackState,
            simplePlayer = true,
            playbackSpeed = speed
        )
        items += ListHeaderUIModel()
        // Only active playback needs periodic updates; paused or stopped playback gets a single
        // state refresh instead.
        if (episodeItem.isPlaying && !episodeItem.isPaused) {
            startPlaybackUpdates()
        } else refreshPlaybackState()
        return items
    }

    private fun isCurrentEpisode(): Boolean {
        // With no metadata the empty default is compared, so controls are ignored until the
        // controller reports an item.
        val md = metadata.value ?: PlaybackDefaults.emptyMetadata
        return md.matchesEpisodeIds(podcastId, episodeId)
    }

    fun setPlaybackSpeed(newSpeed: Float) {
        if (isCurrentEpisode()) {
            connection.setPlaySpeed(newSpeed)
        }
    }

    fun deleteAllPlayRecords() {
        viewModelScope.launch(Dispatchers.IO) {
            connection.clearEpisodes()
        }
    }

    fun skipForward() {
        if (isCurrentEpisode()) {
            connection.skipForward()
        }
    }

    fun skipToPrevious() {
        // Returns silently when items are not built yet or index 0 is not an episode row.
        val ui = items.value?.get(0) as? EpisodeUIModel ?: return
        if (isCurrentEpisode()) {
            // Playback that has reached (almost) the end restarts from the beginning
            val shouldSeekToStart = ui.isPaused && ui.position >= ui.duration - 1000L
            connection.togglePlayPause()
            if (shouldSeekToStart) seekTo(0)
        } else {
            // This episode is not the controller's current one, so it is started rather than
            // toggled.
            connection.playEpisode(ui.podcastId, episodeId, ui.duration, false)
        }
    }

    fun pause() {
        // togglePlayPause would resume a paused player, so it is only sent while playing.
        if (isCurrentEpisode() && playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING) {
            connection.togglePlayPause()
        }
    }

    fun refresh() {
        refreshPlaybackState()
    }

    fun seekTo(value: Long) {
        if (isCurrentEpisode()) {
            connection.seekTo(value)
            // Restarts updates so the shown position follows the new seek target.
            startPlaybackUpdates()
        }
    }

    override fun onCleared() {
        super.onCleared()
        subscriptionId?.let {
            connection.unsubscribe(it, subscriptionCallback)
        }
    }

    override fun updateItems() {
        // Nothing is built until the episode item has loaded; any other input that is still
        // missing is replaced by its default, so the list can render before state or metadata
        // arrive.
        podcastData.value?.let {
            val epItem = episodeData.value ?: Episode.empty()
            val playerItem = metadata.value ?: PlaybackDefaults.emptyMetadata
            val playbackState = playbackState.value ?: PlaybackDefaults.emptyPlaybackState
            val speedValue = playbackSpeed.value ?: PlaybackDefaults.defaultSpeed
            mutableItems.postValue(buildPlaylistItems(it, epItem, playerItem, playbackState, speedValue))
        }
    }

    class AudioViewModelFactory(
        private val app: Application,
        private val connection: MediaPlaybackController,
        private val podcastId: String,
        private val episodeId: String
    ) : ViewModelProvider.NewInstanceFactory() {

        /**
         * Ignores modelClass and builds an AudioViewModel whatever class is asked for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = AudioViewModel(
            app,
            connection,
            podcastId,
            episodeId
        ) as T
    }

    init {
        // Derived from the controller's full episode list, keeping only the entry with both
        // matching ids, or Episode.empty() when none matches.
        episodeData = connection.episodes.map { episodes ->
            episodes.firstOrNull { it.podcastId == podcastId && it.episodeId == episodeId } ?: Episode.empty()
        }

        playbackSpeed = connection.playSpeed

        // Any of the three sources changing rebuilds the whole list.
        mutableItems.addSource(podcastData) { updateItems() }
        mutableItems.addSource(episodeData) { updateItems() }
        mutableItems.addSource(playbackSpeed) { updateItems() }

        errorData = MediatorLiveData<ErrorState>().apply {
            addSource(connection.dataFetchError) { fetchError ->
                if (fetchError.subscriptionId == subscriptionId) {
                    refreshPlaybackState()
                    postValue(when (fetchError.type) {
                        DataFetchErrorType.NETWORK_NOT_AVAILABLE -> ErrorState(ErrorType.NO_INTERNET)
                        DataFetchErrorType.DATA_FETCH_FAIL -> ErrorState(ErrorType.NO_CONTENT)
                    })
                }
            }
        }
    }

    override fun onConnected(connection: MediaPlaybackController) {
        // The returned id ties later errors and unsubscribe to this load.
        subscriptionId = connection.loadEpisode(podcastId, episodeId, subscriptionCallback)
    }
}
