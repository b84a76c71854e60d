/*
 * Builds one EpisodeUIModel per call from a feed item, its stored playback record and the media
 * session's current metadata and state. The session's data counts only when the metadata matches
 * this item; otherwise the playback fields fall back to the stored record.
 */
package app.discover.model

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.format.DateUtils
import app.media.matchesEpisodeObject
import app.model.Episode
import podcast.data.item.EpisodeItem

object EpisodeListItemFactory {
    /** The row of an episode; the player's state marks the loaded episode, whose position is the live one. */
    fun create(
        item: EpisodeItem,
        context: Context,
        episode: Episode,
        metadata: MediaMetadataCompat,
        state: PlaybackStateCompat,
        mediaId: String,
        listIndex: Int,
        episodeIndex: Int
    ): EpisodeUIModel {
        val active = metadata.matchesEpisodeObject(item)
        // The id joins mediaId and episodeId, so m1 and 42 give m1_42. The duration is in
        // milliseconds, so 125400 becomes 125 seconds and is formatted as 02:05. The trackingId
        // joins the list index and the episode index, so 3 and 7 give 3_7.
        return EpisodeUIModel(
            id = mediaId + "_" + item.episodeId,
            podcastId = item.podcastId,
            episodeId = item.episodeId,
            title = item.title,
            subtitle = item.podcastTitle,
            alternateSubtitle = null,
            description = item.description,
            defaultDescription = item.title,
            imageUrl = item.imageUrl,
            durationText = DateUtils.formatElapsedTime(item.duration / 1000),
            infoText = "",
            durationMs = item.duration,
            positionMs = if (active) state.position else episode.playPosition,
            isActive = active,
            isPlaying = active && state.state == PlaybackStateCompat.STATE_PLAYING,
            isLoading = active && state.state == PlaybackStateCompat.STATE_BUFFERING,
            isDownloaded = false,
            trackingId = "${listIndex}_$episodeIndex"
        )
    }
}
