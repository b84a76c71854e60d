package app.discover.model

/** The play record row: the episodes played last. */
data class ChannelEpisodeList(val id: Int, val items: List<ChannelEpisodeItem>) : ListItem
