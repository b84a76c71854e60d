package app.discover.model

import app.follow.FollowDbItem

/** The carousel of followed podcasts. */
data class PodcastListItem(val items: List<FollowDbItem>) : ListItem
