package app.discover.model

/** A channel shown as a horizontal row of its podcasts. */
data class CarouselItem(val id: Int, val moduleId: String, val podcasts: List<ListEntry>) : ListItem
