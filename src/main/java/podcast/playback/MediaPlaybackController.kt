/*
 * Gives the app one client-side handle on the podcast media service. The constructor opens an
 * asynchronous MediaBrowser connection, and once it connects a MediaController is built whose
 * callback pushes playback state, metadata and error events into LiveData for the UI. Browsing
 * calls subscribe or search through the browser, while playback, speed and refresh calls go
 * through the controller, so those need the connection to have completed first. Resume and skip
 * positions come from the latest posted state, with the position projected forward while playing,
 * and the database's episode list supplies saved positions for episodes that are not the current
 * one.
 */
package podcast.playback

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.database.PodcastDatabaseProvider
import app.media.MediaIds
import app.media.matchesEpisodeIds
import app.model.Episode
import app.session.MEDIA_SESSION_RESUME_POSITION
import com.valsatec.android.podcast.service.database.PodcastDatabase
import com.valsatec.android.podcast.service.media.server.PodcastService

/**
 * Provides media playback control APIs to application
 */
class MediaPlaybackController(context: Context) {
    /**
     * Kinds of fetch failure that onSessionEvent maps from session event names.
     */
    enum class DataFetchErrorType {
        NETWORK_NOT_AVAILABLE,
        DATA_FETCH_FAIL
    }

    /**
     * Payload of a fetch error event; error and subscriptionId stay null when the event extras
     * lack them, and network errors never carry a Throwable.
     */
    data class DataFetchError(
        val type: DataFetchErrorType,
        val error: Throwable? = null,
        val subscriptionId: String? = null
    )

    /**
     * Player failure categories; onSessionEvent posts each value for the PLAYER_ERROR_TYPE event
     * with the matching name.
     */
    enum class PlayerErrorType {
        SOURCE,
        RENDER,
        UNEXPECTED,
        REMOTE
    }

    // setup live data
    val connected = MutableLiveData<Boolean>().apply { postValue(false) }
    val playerError = MutableLiveData<PlayerErrorType>()
    /**
     * Exposed through getDataFetchErrorEvents and fed only by onSessionEvent.
     */
    private val dataFetchErrorEvents = MutableLiveData<DataFetchError>()

    /**
     * MutableLiveData starts with a null value and postValue lands later on the main thread, so
     * readers of value still need the fallbacks used below until this default arrives.
     */
    val playbackState = MutableLiveData<PlaybackStateCompat>().apply { postValue(PlaybackDefaults.emptyPlaybackState) }
    val metadata = MutableLiveData<MediaMetadataCompat>().apply { postValue(PlaybackDefaults.emptyMetadata) }
    /**
     * Source of the episode list that getResumePosition searches for saved positions.
     */
    private val database: PodcastDatabase = PodcastDatabaseProvider.getInstance(context)
    // provide episode list UI
    val episodes: LiveData<List<Episode>>

    // podcast Service
    private val connectionCallback: MediaBrowserConnectionCallback
    /**
     * Created once in init; connection state, not this field, decides whether mediaController
     * exists.
     */
    private val mediaBrowser: MediaBrowserCompat

    /**
     * Assigned only in onConnected, so any playback, seek, speed or refresh call before that
     * throws because the lateinit property is still unset.
     */
    private lateinit var mediaController: MediaControllerCompat
    /**
     * Read through a getter so each call uses whatever controller onConnected assigned most
     * recently.
     */
    private val transportControls
        get() = mediaController.transportControls

    // live data for speed
    val playSpeed = MutableLiveData<Float>().apply { postValue(PlaybackDefaults.defaultSpeed) }

    // publish data fetch error
    fun getDataFetchErrorEvents() = dataFetchErrorEvents

    // init
    init {
        // create connection for podcast service
        episodes = database.episodeDao().getAll()
        // Built before the browser because the browser constructor takes it.
        connectionCallback = MediaBrowserConnectionCallback(context)
        // Binds to PodcastService by component name; connect below returns at once and the outcome
        // arrives through connectionCallback.
        mediaBrowser = MediaBrowserCompat(
            context,
            ComponentName(context, PodcastService::class.java),
            connectionCallback,
            null
        )
        // connect to the podcast service
        mediaBrowser.connect()
    }

    private inner class MediaBrowserConnectionCallback(private val context: Context) :
        MediaBrowserCompat.ConnectionCallback() {
        /**
         * Builds the controller from the session token and registers for updates first, and only
         * then reports connected, so observers that react to true can issue commands.
         */
        override fun onConnected() {
            // Get the token for the MediaSession
            mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).also { mediaController ->
                mediaController.registerCallback(MediaControllerCallback())
            }

            connected.postValue(true)
        }

        /**
         * Both suspension and failure only mark the client disconnected; mediaController keeps its
         * last value.
         */
        override fun onConnectionSuspended() {
            connected.postValue(false)
        }

        override fun onConnectionFailed() {
            connected.postValue(false)
        }
    }

    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {

        override fun onMetadataChanged(incomingMetadata: MediaMetadataCompat?) {
            // Metadata with no media ID is replaced by the empty default, so observers never get
            // null and matchesEpisodeIds always has the ID key to compare.
            metadata.postValue(
                incomingMetadata?.takeIf { it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != null }
                    ?: PlaybackDefaults.emptyMetadata
            )
        }

        /**
         * A null state falls back to the empty default so playbackState is never posted null.
         */
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) =
            playbackState.postValue(state ?: PlaybackDefaults.emptyPlaybackState)

        /**
         * Queue changes are ignored; nothing here mirrors the queue.
         */
        override fun onQueueChanged(queue: MutableList<MediaSessionCompat.QueueItem>?) {}

        /**
         * A destroyed session is handled like a suspended connection, so connected goes false.
         */
        override fun onSessionDestroyed() {
            connectionCallback.onConnectionSuspended()
        }

        override fun onSessionEvent(event: String?, extras: Bundle?) {
            super.onSessionEvent(event, extras)
            // Event names not listed here change no LiveData and only reach the log line below.
            when (event) {
                "media.session.DATA_FAIL" ->
                    dataFetchErrorEvents.postValue(
                        DataFetchError(
                            DataFetchErrorType.DATA_FETCH_FAIL,
                            extras?.getSerializable("key_media_error") as? Throwable,
                            extras?.getString("key_media_id")
                        )
                    )
                "media.session.DATA_NO_NETWORK" ->
                    dataFetchErrorEvents.postValue(
                        DataFetchError(
                            DataFetchErrorType.NETWORK_NOT_AVAILABLE,
                            null,
                            extras?.getString("key_media_id")
                        )
                    )
                "media.session.PLAYER_ERROR_TYPE_RENDER" ->
                    playerError.postValue(PlayerErrorType.RENDER)
                "media.session.PLAYER_ERROR_TYPE_REMOTE" ->
                    playerError.postValue(PlayerErrorType.REMOTE)
                "media.session.PLAYER_ERROR_TYPE_SOURCE" ->
                    playerError.postValue(PlayerErrorType.SOURCE)
                "media.session.PLAYER_ERROR_TYPE_UNEXPECTED" ->
                    playerError.postValue(PlayerErrorType.UNEXPECTED)
            }
            // Logs every session event received, recognised or not.
            Log.d("Podcast","[client] play error: $event $extras")
        }
    }

    /**
     * Media Subscription Browsing APIs
     */

    fun loadPodcasts(callback: MediaBrowserCompat.SubscriptionCallback): String {
        // First discovery page; the returned ID is what the caller later passes to unsubscribe.
        val podcastsId = MediaIds.discoveryId(0)
        mediaBrowser.subscribe(podcastsId, callback)
        return podcastsId
    }

    fun loadEpisodesByPodcast(podcastId: String, callback: MediaBrowserCompat.SubscriptionCallback): String {
        val epsId = MediaIds.podcastId(podcastId)
        mediaBrowser.subscribe(epsId, Bundle(), callback)
        return epsId
    }

    fun loadEpisodes(offset: Int, count: Int, callback: MediaBrowserCompat.SubscriptionCallback): String {
        val epsId = MediaIds.discoveryPlayRecordsId(offset, count)
        // Offset and count go both into the ID builder and into the options bundle read by the
        // service.
        mediaBrowser.subscribe(epsId, Bundle().apply {
            putInt("key_page_next_offset", offset)
            putInt("key_page_size", count)
        }, callback)
        return epsId
    }

    fun loadEpisodesPage(podcastId: String, nextOffset: String, callback: MediaBrowserCompat.SubscriptionCallback): String {
        // Here the offset is a string token from the caller, placed in the ID and options
        // unchanged.
        val epsId = MediaIds.podcastId(podcastId, nextOffset)
        mediaBrowser.subscribe(epsId, Bundle().apply {
            putString("key_page_next_offset", nextOffset)
        }, callback)
        return epsId
    }

    fun loadEpisode(podcastId: String, episodeId: String, callback: MediaBrowserCompat.SubscriptionCallback): String {
        val epId = MediaIds.episodeId(podcastId, episodeId)
        mediaBrowser.subscribe(epId, callback)
        return epId
    }

    fun unsubscribe(mediaId: String, callback: MediaBrowserCompat.SubscriptionCallback) {
        mediaBrowser.unsubscribe(mediaId, callback)
    }

    fun search(keyword: String, loadOffset: Int, callback: MediaBrowserCompat.SearchCallback) {
        // Search paging uses the same offset key as subscription paging.
        val bundle = bundleOf("key_page_next_offset" to loadOffset)
        mediaBrowser.search(keyword, bundle, callback)
    }

    /**
     * Database Access APIs
     */

    fun clearEpisodes() {
        // Removes every stored episode, so later resume lookups find no saved position.
        database.episodeDao().deleteAll()
    }

    /**
     * Playback control APIs
     */

    fun playEpisode(
        podcastId: String,
        episodeId: String,
        duration: Long,
        ignoreNowPlay: Boolean = false
    ) {
        // Starts one episode, passing the computed resume position and the ignoreNowPlay flag to
        // the service as extras.
        transportControls.playFromMediaId(
            MediaIds.episodeId(podcastId, episodeId),
            Bundle().apply {
                putLong(
                    MEDIA_SESSION_RESUME_POSITION,
                    getResumePosition(podcastId, episodeId, duration)
                )
                putBoolean("key_ignore_now_play", ignoreNowPlay)
            }
        )
    }

    /**
     * Plays the list named by parentMediaId, with the extras naming the episode to start from and
     * where in it to resume.
     */
    fun playFromMediaId(parentMediaId: String, startEpisodePodcastId: String, startEpisodeId: String, duration: Long) {
        transportControls.playFromMediaId(// media id
            parentMediaId,
            // extras
            Bundle().apply {
                // start episode and its resume position
                putString("key_media_id", MediaIds.episodeId(startEpisodePodcastId, startEpisodeId))
                putLong(
                    MEDIA_SESSION_RESUME_POSITION,
                    getResumePosition(startEpisodePodcastId, startEpisodeId, duration)
                )
            }
        )
    }

    fun togglePlayPause() {
        // Only buffering, playing and paused states can toggle; any other state, or no posted
        // state yet, does nothing.
        playbackState.value?.run {
            if (state == PlaybackStateCompat.STATE_BUFFERING ||
                state == PlaybackStateCompat.STATE_PLAYING ||
                state == PlaybackStateCompat.STATE_PAUSED
            ) {
                this@MediaPlaybackController.playbackState.value?.let {
                    // pause while playing or buffering, otherwise play when allowed
                    when {
                        // Playing or buffering pauses; paused plays only if the actions advertise
                        // ACTION_PLAY, or ACTION_PLAY_PAUSE, so a paused state with neither does
                        // nothing.
                        it.state == PlaybackStateCompat.STATE_PLAYING -> transportControls.pause()
                        it.state == PlaybackStateCompat.STATE_BUFFERING -> transportControls.pause()
                        (it.actions and PlaybackStateCompat.ACTION_PLAY) != 0L ||
                            ((it.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE) != 0L &&
                                it.state == PlaybackStateCompat.STATE_PAUSED) -> transportControls.play()
                    }
                }
            }
        }
    }

    /**
     * Position is in milliseconds, as computed by the skip methods.
     */
    fun seekTo(position: Long) = transportControls.seekTo(position)

    fun setPlaySpeed(newSpeed: Float) {
        // Zero and negative rates are dropped without sending anything.
        if (newSpeed <= 0) return
        val extras = Bundle().apply {
            putFloat("key_play_speed_rate", newSpeed)
        }
        // Sent as a custom command with no result receiver, and playSpeed is updated right away
        // without waiting for the service to confirm.
        mediaController.sendCommand("media.session.CHANGE_PLAY_SPEED", extras, null)
        // update live data
        playSpeed.postValue(newSpeed)
    }

    /**
     * The media ID in the extras tells the service which content to reload, here the first
     * discovery page.
     */
    fun refreshData() {
        val bundle = Bundle().apply {
            putString("key_media_id", MediaIds.discoveryId(0))
        }
        mediaController.sendCommand("media.session.DATA_REFRESH", bundle, null)
    }

    fun refreshPodcast(podcastId: String) {
        val bundle = Bundle().apply {
            putString("key_media_id", MediaIds.podcastId(podcastId))
        }
        mediaController.sendCommand("media.session.DATA_REFRESH", bundle, null)
    }

    /**
     * Uses the same ID and paging keys as loadEpisodes so the refresh targets that page.
     */
    fun refreshEpisodes(offset: Int, count: Int) {
        val bundle = Bundle().apply {
            putString("key_media_id", MediaIds.discoveryPlayRecordsId(offset, count))
            putInt("key_page_next_offset", offset)
            putInt("key_page_size", count)
        }
        mediaController.sendCommand("media.session.DATA_REFRESH", bundle, null)
    }

    fun skipForward(forwardInSeconds: Int = SKIP_FORWARD_SECONDS) {
        // While playing, the last reported position plus elapsed time scaled by speed, e.g. 10000
        // ms reported 2000 ms ago at 1.5x gives 13000; otherwise the reported position, or 0 when
        // no state was posted.
        var position = playbackState.value?.run {
            if (state == PlaybackStateCompat.STATE_PLAYING) {
                val timeDelta = SystemClock.elapsedRealtime() - lastPositionUpdateTime
                (position + (timeDelta * playbackSpeed)).toLong()
            } else {
                position
            }
        } ?: 0L

        val duration = metadata.value?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) ?: 0L
        // Seconds are converted to milliseconds before adding.
        position += forwardInSeconds * 1000L
        // Duration comes from the current metadata, and a missing key reads as 0. So with no known
        // duration, skipping forward is not clamped.
        if (duration > 0 && position > duration) {
            // E.g. 50000 plus 15000 is 65000, past a 60000 duration, so the seek lands on 60000.
            position = duration
        }
        seekTo(position)
    }

    fun skipBackward(backInSeconds: Int = SKIP_BACK_SECONDS) {
        // Same position estimate as skipForward.
        var position = playbackState.value?.run {
            if (state == PlaybackStateCompat.STATE_PLAYING) {
                val timeDelta = SystemClock.elapsedRealtime() - lastPositionUpdateTime
                (position + (timeDelta * playbackSpeed)).toLong()
            } else {
                position
            }
        } ?: 0L

        position -= backInSeconds * 1000L

        // E.g. 10000 minus 15000 is -5000, so the seek goes to 0.
        if (position < 0) {
            position = 0
        }
        seekTo(position)
    }

    /**
     * Resume Position Calculation
     */
    private fun getResumePosition(
        pid: String,
        eid: String,
        duration: Long
    ): Long {
        // Fallbacks cover LiveData that has not received its first posted value.
        val metadata = metadata.value ?: PlaybackDefaults.emptyMetadata
        val state = playbackState.value ?: PlaybackDefaults.emptyPlaybackState
        // Saved progress for this episode, or Episode.empty() when the list has not loaded or has
        // no such row.
        val episode = episodes.value?.firstOrNull {
            it.podcastId == pid && it.episodeId == eid
        } ?: Episode.empty()

        // If the session is already on this episode its live position wins, projected forward
        // while playing as in skipForward; otherwise the saved playPosition is used.
        var resumePosition = if (metadata.matchesEpisodeIds(pid, eid)) {
            if (state.state == PlaybackStateCompat.STATE_PLAYING) {
                val timeDelta =
                    SystemClock.elapsedRealtime() - state.lastPositionUpdateTime
                (state.position + (timeDelta * state.playbackSpeed)).toLong()
            } else {
                state.position
            }
        } else {
            episode.playPosition
        }

        // reset if progress almost finished
        if (resumePosition >= (duration - 1000)) {
            // Within one second of the end restarts from 0: with duration 60000, 59500 is at least
            // 59000 and becomes 0. A duration of 0 or less resets every non-negative position.
            resumePosition = 0
        }

        return resumePosition
    }

    companion object {
        /**
         * Skip defaults in seconds; multiplied by 1000 before seeking.
         */
        private const val SKIP_FORWARD_SECONDS = 15
        private const val SKIP_BACK_SECONDS = 15

        /**
         * Volatile plus the second null check inside synchronized means concurrent first calls
         * build only one controller.
         */
        @Volatile
        private var instance: MediaPlaybackController? = null

        fun getInstance(context: Context) =
            instance ?: synchronized(this) {
                // Stores the application context rather than the caller's, since the instance is
                // never cleared.
                instance ?: MediaPlaybackController(context.applicationContext).also { instance = it }
            }
    }
}
