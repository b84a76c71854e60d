package podcast.data.item

import org.json.JSONObject

/** A podcast as the podcast API lists it (channels, search). */
data class Episode(
    val id: String,
    val title: String,
    val cover: String,
    val artistName: String,
    val description: String
) {
    constructor(json: JSONObject) : this(
        json.getString("id"),
        json.optString("title"),
        json.optString("imageUrl"),
        json.optString("artistName"),
        json.optString("description")
    )

    companion object {
        /** The podcast that a media item of the tree (a search result) carries, or null for another kind of item. */
        fun from(item: android.support.v4.media.MediaBrowserCompat.MediaItem): Episode? =
            item.description.extras?.getString(EpisodeItem.KEY_JSON)?.let { JSONObject(it) }
                ?.takeIf { it.optString("type") == "podcast" }?.let { Episode(it) }
    }
}

fun parsePodcasts(array: org.json.JSONArray): List<Episode> = List(array.length()) { Episode(array.getJSONObject(it)) }
