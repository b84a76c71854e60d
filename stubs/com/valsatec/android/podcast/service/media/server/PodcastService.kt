// Stand-in for the podcast SDK's media service (an outside SDK that no registry serves), that
// podcast.playback.MediaPlaybackController connects to: it serves the media tree that the podcast view models browse,
// read from the podcast API (stubs/server PodcastServer) through network.JsonHttpClient:
//   dy_{n}          the discover page's modules (channels), as podcast.data.item.ChannelItem
//   dplr_{o}_{n}    the episodes played last (the play record), newest first, as podcast.data.item.EpisodeItem
//   po_{podcast}    the episodes of a podcast
// and answers searches (MediaBrowserCompat.search) with the podcasts that the API finds for the query; their paging
// goes into the search's extras, which the app's browser hands back with the answer (the service runs in its process).
// A load that fails sends the session event media.session.DATA_FAIL (key_media_id: the parent id) and an empty list.
// It plays an episode (playFromMediaId ep_{podcast}_{episode}, or a list with the episode in key_media_id) from its
// audioUrl through a media3 ExoPlayer; the session's metadata is the episode and its playback state follows the player.
// The playback module (floatingplayer.FloatingPlayerModule) stops it.
package com.valsatec.android.podcast.service.media.server

import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.os.bundleOf
import androidx.media.MediaBrowserServiceCompat
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import app.database.PodcastDatabaseProvider
import app.media.MediaIds
import app.media.toMediaSource
import app.resources.PodcastSdk
import app.session.MEDIA_SESSION_RESUME_POSITION
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import network.JsonHttpClientFactory
import org.json.JSONArray
import org.json.JSONObject
import podcast.data.item.ChannelItem
import podcast.data.item.EpisodeItem

class PodcastService : MediaBrowserServiceCompat() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var session: MediaSessionCompat

    private val client by lazy { JsonHttpClientFactory.create(PodcastSdk.sConfig.networkConfig.host) }
    private val basePath get() = PodcastSdk.sConfig.networkConfig.nameSpace + "/podcast/"

    private lateinit var player: ExoPlayer

    private val callback = object : MediaSessionCompat.Callback() {
        override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) {
            val episodeMediaId = if (MediaIds.parseMediaType(mediaId) == MediaIds.MediaType2.EPISODE) mediaId
                else extras?.getString("key_media_id") ?: return
            val (podcastId, episodeId) = MediaIds.splitMediaId(episodeMediaId)
            scope.launch {
                val episode = try {
                    episodes(podcastId).first { it.episodeId == episodeId }
                } catch (e: Exception) {
                    session.sendSessionEvent("media.session.PLAYER_ERROR_TYPE_SOURCE", null)
                    return@launch
                }
                val metadata = MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, episodeMediaId)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, episode.title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, episode.podcastTitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, episode.audioUrl)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, episode.duration)
                    .build()
                session.setMetadata(metadata)
                player.setMediaSource(metadata.toMediaSource(DefaultDataSource.Factory(this@PodcastService)))
                player.seekTo(extras?.getLong(MEDIA_SESSION_RESUME_POSITION) ?: 0L)
                player.prepare()
                player.play()
            }
        }

        override fun onPlay() = player.play()

        override fun onPause() = player.pause()

        override fun onSeekTo(pos: Long) = player.seekTo(pos)
    }

    override fun onCreate() {
        super.onCreate()
        session = MediaSessionCompat(this, "PodcastService").apply {
            setCallback(callback)
            isActive = true
        }
        sessionToken = session.sessionToken
        running = this
        player = ExoPlayer.Builder(this).build().apply {
            addListener(object : Player.Listener {
                override fun onEvents(player: Player, events: Player.Events) = publishState()
            })
        }
    }

    /** The session's playback state, from the player's. */
    private fun publishState() {
        val state = when {
            player.playerError != null -> PlaybackStateCompat.STATE_ERROR
            player.playbackState == Player.STATE_IDLE -> PlaybackStateCompat.STATE_NONE
            player.playbackState == Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED
            !player.playWhenReady -> PlaybackStateCompat.STATE_PAUSED
            player.playbackState == Player.STATE_BUFFERING -> PlaybackStateCompat.STATE_BUFFERING
            else -> PlaybackStateCompat.STATE_PLAYING
        }
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(state, player.currentPosition, player.playbackParameters.speed)
                .build()
        )
    }

    /** Stops the episode that plays (the playback module's stop). */
    fun stop() = player.stop()

    override fun onDestroy() {
        running = null
        scope.cancel()
        player.release()
        session.release()
        super.onDestroy()
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) = BrowserRoot(ROOT, null)

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        result.detach()
        scope.launch {
            val items = try {
                children(parentId)
            } catch (e: Exception) {
                session.sendSessionEvent("media.session.DATA_FAIL", bundleOf("key_media_id" to parentId, "key_media_error" to e))
                emptyList()
            }
            result.sendResult(items.toMutableList())
        }
    }

    override fun onSearch(query: String, extras: Bundle?, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        result.detach()
        scope.launch {
            val items = try {
                val answer = client.getJson(basePath + "search?q=" + Uri.encode(query))
                val found = answer.getJSONArray("results").objects()
                val podcasts = found.filter { it.optString("type") == "podcast" }.map { podcast(it.getJSONObject("data")) }
                // The paging that the search's caller reads from its extras: the API's next offset and its total,
                // less the episodes that the search leaves out.
                val pagination = answer.getJSONObject("pagination")
                extras?.putInt("key_page_next_offset", pagination.getInt("nextOffset"))
                extras?.putInt("key_pagination_results_total", pagination.getInt("total") - (found.size - podcasts.size))
                podcasts
            } catch (e: Exception) {
                null
            }
            result.sendResult(items?.toMutableList())
        }
    }

    /** A podcast as a media item: its fields as JSON in the extras (podcast.data.item.Episode reads them). */
    private fun podcast(json: JSONObject) = MediaBrowserCompat.MediaItem(
        MediaDescriptionCompat.Builder().setMediaId(MediaIds.podcastId(json.getString("id"))).setTitle(json.optString("title"))
            .setExtras(bundleOf(EpisodeItem.KEY_JSON to json.put("type", "podcast").toString())).build(),
        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
    )

    private suspend fun children(parentId: String): List<MediaBrowserCompat.MediaItem> = when (MediaIds.parseMediaType(parentId)) {
        MediaIds.MediaType2.DISCOVERY -> client.getJson(basePath + "discover").getJSONArray("channels").objects().map { ChannelItem(it) }
        MediaIds.MediaType2.PODCAST -> episodes(MediaIds.splitMediaId(parentId)[0])
        MediaIds.MediaType2.DISCOVERY_PLAY_RECORDS -> {
            val (offset, count) = MediaIds.splitMediaId(parentId).map { it.toInt() }
            PodcastDatabaseProvider.getInstance(this).episodeDao().getAll().value.orEmpty().drop(offset).take(count)
                .mapNotNull { played -> episodes(played.podcastId).firstOrNull { it.episodeId == played.episodeId } }
        }
        else -> emptyList()
    }

    private suspend fun episodes(podcastId: String): List<EpisodeItem> =
        client.getJson(basePath + "podcasts/" + podcastId).getJSONArray("episodes").objects().map { EpisodeItem(it) }

    private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

    companion object {
        private const val ROOT = "root"

        /** The service while it runs, for the playback module (floatingplayer.FloatingPlayerModule). */
        var running: PodcastService? = null
    }
}
