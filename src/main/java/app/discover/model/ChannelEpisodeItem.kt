package app.discover.model

/** An episode of the play record row. */
data class ChannelEpisodeItem(
    val podcastId: String,
    val episodeId: String,
    val title: String,
    val subtitle: String,
    val imageUrl: String?,
    val moduleIndex: Int,
    val index: Int
)
