/*
 * Extension functions that tie session metadata to playback. Two of them test whether a metadata
 * entry's media id equals the id that MediaIds.episodeId builds. The others turn each entry's
 * media URI into a progressive media source, and a list of entries into one concatenated source.
 */
package app.media

import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.ConcatenatingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import podcast.data.item.EpisodeItem

fun MediaMetadataCompat.matchesEpisodeIds(podcastId: String, episodeId: String) =
    getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) ==
            MediaIds.episodeId(podcastId, episodeId)

fun MediaMetadataCompat.matchesEpisodeObject(episode: EpisodeItem) =
    getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) ==
    MediaIds.episodeId(episode.podcastId, episode.episodeId)

fun List<MediaMetadataCompat>.toConcatenatingSource(dataSourceFactory: DataSource.Factory): ConcatenatingMediaSource =
    ConcatenatingMediaSource().apply {
        // Sources are added in list order, so playback order follows the metadata list. An empty
        // list gives an empty concatenated source.
        map { it.toMediaSource(dataSourceFactory) }.forEach { addMediaSource(it) }
    }

fun MediaMetadataCompat.toMediaSource(dataSourceFactory: DataSource.Factory): ProgressiveMediaSource =
    ProgressiveMediaSource.Factory(dataSourceFactory)
    .createMediaSource(
        MediaItem.fromUri(parseUriOrEmpty(getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)))
    )

/**
 * A null URI string becomes Uri.EMPTY.
 */
fun parseUriOrEmpty(uri: String?) = (if (uri != null) Uri.parse(uri) else null) ?: Uri.EMPTY
