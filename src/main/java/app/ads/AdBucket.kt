package app.ads

import org.json.JSONObject

/**
 * One ad bucket from the remote config: the ad placement (psec) and the bucket id sent with its
 * ad events.
 */
class AdBucket(val psec: String, val id: Int) {
    companion object {
        /**
         * A missing or mistyped "psec" or "id" throws JSONException.
         */
        fun parse(json: JSONObject): AdBucket = AdBucket(json.getString("psec"), json.getInt("id"))
    }
}
