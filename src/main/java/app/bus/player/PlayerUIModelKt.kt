/*
 * Converts an episode item into the player's display model. A shared factory builds the episode
 * model, then its duration text is rewritten and a progress label chosen.
 */
package app.bus.player

import app.bus.episode.EpisodeListItemFactory
import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import app.time.TimeFormatter
import podcast.data.item.EpisodeItem
import podcast.data.record.Episode

fun EpisodeItem.toPlayerUIModel(
    context: Context,
    episodePlayedRecord: Episode = Episode.empty(),
    nowPlaying: MediaMetadataCompat,
    playbackState: PlaybackStateCompat,
    parentMediaId: String = "",
    startPosition: Int? = null,
    endPosition: Int? = null,
    isPlaying: Boolean = false,
    playSpeed: Float
): PlayerUIModel {
    val episodeUIModel = EpisodeListItemFactory.create(
        this,
        context,
        episodePlayedRecord,
        nowPlaying,
        playbackState,
        parentMediaId,
        startPosition,
        endPosition,
        isPlaying
    )
    // Duration and position are divided by 1000 before formatting, so a value of 90000 is passed
    // as 90.
    episodeUIModel.durationText = TimeFormatter.formatPodcastTime(context, episodeUIModel.duration / 1000)
    // Within the last second the completed label replaces the position. For example, duration
    // 60000 with position 59500 leaves 500, which is under 1000.
    val playProgressDisplayText = if ((episodeUIModel.duration - episodeUIModel.position) < 1000) {
        episodeUIModel.completedText
    } else TimeFormatter.formatPodcastTime(context, episodeUIModel.position / 1000)
    return PlayerUIModel(episodeUIModel, playProgressDisplayText, playSpeed)
}
