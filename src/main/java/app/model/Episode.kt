package app.model

/**
 * A stored podcast episode with the position where its playback stopped.
 */
data class Episode(
    val podcastId: String,
    val episodeId: String,
    val playPosition: Long
) {
    companion object {
        fun empty(): Episode = Episode("", "", 0L)
    }
}
