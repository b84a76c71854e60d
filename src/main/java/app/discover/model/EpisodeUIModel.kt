package app.discover.model

/** An episode row, with the state of the player when it was built (active: the loaded episode). */
data class EpisodeUIModel(
    val id: String,
    val podcastId: String,
    val episodeId: String,
    val title: String,
    val subtitle: String?,
    val alternateSubtitle: String?,
    val description: String,
    val defaultDescription: String,
    val imageUrl: String?,
    val durationText: String,
    val infoText: String,
    val durationMs: Long,
    val positionMs: Long,
    val isActive: Boolean,
    val isPlaying: Boolean,
    val isLoading: Boolean,
    val isDownloaded: Boolean,
    val trackingId: String
) : ListItem
