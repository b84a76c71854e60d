/*
 * Maps a JSON object's start and end fields to a TimeOffset.Offset.
 */
package app.time2

import org.json.JSONObject

fun JSONObject.fromJson() = TimeOffset.Offset(
    optString("start"),optString("end")
)
