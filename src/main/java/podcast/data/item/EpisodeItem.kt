package podcast.data.item

import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import androidx.core.os.bundleOf
import app.media.MediaIds
import org.json.JSONObject

/** An episode of the podcast media tree; its fields travel as JSON in the media item's extras. */
class EpisodeItem(val json: JSONObject) : MediaBrowserCompat.MediaItem(
    MediaDescriptionCompat.Builder()
        .setMediaId(MediaIds.episodeId(json.getString("podcastId"), json.getString("id")))
        .setTitle(json.optString("title"))
        .setExtras(bundleOf(KEY_JSON to json.toString()))
        .build(),
    FLAG_PLAYABLE
) {
    val podcastId: String = json.getString("podcastId")
    val episodeId: String = json.getString("id")
    val title: String = json.optString("title")
    val description: String = json.optString("description")
    val podcastTitle: String = json.optString("podcastTitle")
    val imageUrl: String? = json.optString("imageUrl").ifEmpty { null }
    val duration: Long = json.optLong("duration")
    val audioUrl: String = json.optString("audioUrl")

    companion object {
        const val KEY_JSON = "json"

        /** The episode that a media item of the tree carries, or null for another kind of item. */
        fun from(item: MediaBrowserCompat.MediaItem): EpisodeItem? =
            item.description.extras?.getString(KEY_JSON)?.let { JSONObject(it) }
                ?.takeIf { it.has("podcastId") }?.let { EpisodeItem(it) }
    }
}
