/*
 * Holds the episodes from a JSON object's "podcasts" array; a missing array throws JSONException.
 */
package podcast.data.item

import org.json.JSONObject

data class PodcastResult(val podcasts: List<Episode>) {
    constructor(jsonObject: JSONObject) : this(jsonObject.getJSONArray("podcasts").let { parsePodcasts(it) })
}
