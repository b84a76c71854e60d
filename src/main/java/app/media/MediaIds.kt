/*
 * Builds and parses string media ids of the form "<type key>_<part>_<part>". Each builder puts the
 * key of one MediaType2 first, and parseMediaType maps that first segment back to the type.
 */
package app.media

class MediaIds {
    enum class MediaType2(val key: String) {
        EPISODE("ep"),
        PODCAST("po"),
        DISCOVERY("dy"),
        DISCOVERY_PLAYLIST("dypl"),
        DISCOVERY_PLAY_RECORDS("dplr")
    }

    companion object MediaIdBuilder {
        fun episodeId(podcastId: String, episodeId: String) =
                "${MediaType2.EPISODE.key}_${podcastId}_${episodeId}"

        fun discoveryId(discoveryId: Int) = "${MediaType2.DISCOVERY.key}_${discoveryId}"

        /**
         * For example, ("p1", null) gives "po_p1" and ("p1", "e2") gives "po_p1_e2".
         */
        fun podcastId(podcastId: String, episodeId: String? = null) =
            if (episodeId == null) "${MediaType2.PODCAST.key}_${podcastId}"
            else "${MediaType2.PODCAST.key}_${podcastId}_$episodeId"

        fun discoveryPlaylistId(discoveryId: Int, playlistId: String) =
                "${MediaType2.DISCOVERY_PLAYLIST.key}_${discoveryId}_$playlistId"

        fun discoveryPlayRecordsId(discoveryId: Int, playlistSize: Int) =
                "${MediaType2.DISCOVERY_PLAY_RECORDS.key}_${discoveryId}_$playlistSize"

        // Drops the type prefix and returns the remaining id parts
        fun splitMediaId(mediaId: String): List<String> {
            // If there is no underscore, indexOf returns -1 and substring(0) keeps the whole id,
            // so the result is a one-element list. For example, "ep_p1_e2" gives ["p1", "e2"]. Any
            // underscores inside a part split that part further.
            val indexOfUnderScore = mediaId.indexOf("_")
            val dropped = mediaId.substring(indexOfUnderScore+1)
            return dropped.split("_")
        }

        fun parseMediaType(mediaId: String): MediaType2? {
            // The whole first segment is compared exactly, so "dypl_3_x" gives DISCOVERY_PLAYLIST
            // and not DISCOVERY, whatever the branch order. An unknown key returns null.
            return when (mediaId.split("_")?.getOrNull(0)) {
                MediaType2.EPISODE.key -> MediaType2.EPISODE
                MediaType2.PODCAST.key -> MediaType2.PODCAST
                MediaType2.DISCOVERY_PLAYLIST.key -> MediaType2.DISCOVERY_PLAYLIST
                MediaType2.DISCOVERY_PLAY_RECORDS.key -> MediaType2.DISCOVERY_PLAY_RECORDS
                MediaType2.DISCOVERY.key -> MediaType2.DISCOVERY
                else -> null
            }
        }
    }
}
