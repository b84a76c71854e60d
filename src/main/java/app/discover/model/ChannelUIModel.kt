package app.discover.model

/** A row of the grid layout of a channel: up to two podcasts. */
data class ChannelUIModel(val podcasts: List<ListEntry>) : ListItem
