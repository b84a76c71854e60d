package podcast.data.item

import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import androidx.core.os.bundleOf
import org.json.JSONObject

/** A module of the discover page (a channel of podcasts or a playlist of episodes), as the media tree carries it. */
class ChannelItem(val json: JSONObject) : MediaBrowserCompat.MediaItem(
    MediaDescriptionCompat.Builder()
        .setMediaId(json.getString("id"))
        .setTitle(json.optString("title"))
        .setExtras(bundleOf(EpisodeItem.KEY_JSON to json.toString()))
        .build(),
    FLAG_BROWSABLE
) {
    enum class ItemType { CHANNEL, PLAYLIST }

    class ChannelContent(val podcasts: List<Episode>)

    class Playlist(val episodes: List<EpisodeItem>)

    val moduleId: String = json.getString("id")
    val title: String = json.optString("title")
    val itemType = if (json.optString("type") == "playlist") ItemType.PLAYLIST else ItemType.CHANNEL
    val channelContent: ChannelContent? = json.optJSONArray("podcasts")?.let { ChannelContent(parsePodcasts(it)) }
    val playlist: Playlist? = json.optJSONArray("episodes")?.let { a -> Playlist(List(a.length()) { EpisodeItem(a.getJSONObject(it)) }) }

    companion object {
        /** The module that a media item of the tree carries, or null for another kind of item. */
        fun from(item: MediaBrowserCompat.MediaItem): ChannelItem? =
            item.description.extras?.getString(EpisodeItem.KEY_JSON)?.let { JSONObject(it) }
                ?.takeIf { it.optString("type") == "channel" || it.optString("type") == "playlist" }?.let { ChannelItem(it) }
    }
}
