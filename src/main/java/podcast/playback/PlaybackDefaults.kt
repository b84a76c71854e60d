/*
 * Shared fallback playback state, metadata and speed, used wherever no real value has been posted.
 */
package podcast.playback

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

object PlaybackDefaults {
    /**
     * State 0 is STATE_NONE, at position 0 and speed 0, so togglePlayPause ignores it.
     */
    val emptyPlaybackState: PlaybackStateCompat = PlaybackStateCompat.Builder()
        .setState(0, 0L, 0f)
        .build()
    /**
     * Duration 0 leaves skipForward unclamped and makes getResumePosition restart from 0.
     */
    val emptyMetadata: MediaMetadataCompat = MediaMetadataCompat.Builder()
        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0L)
        .build()
    /**
     * Normal 1x rate, the initial playSpeed.
     */
    val defaultSpeed: Float = 1.0f
}
