/*
 * Bundles an episode model with player progress text and playback speed.
 */
package app.bus.player

import app.bus.episode.EpisodeUIModel
import app.bus.episode.ListItem

data class PlayerUIModel(
    val episodeUIModel: EpisodeUIModel,
    val playProgressDisplayText: String,
    val playSpeed: Float
) : ListItem {
}
