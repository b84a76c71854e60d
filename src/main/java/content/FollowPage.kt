package content

/** A page of followed items; offset is where the next page starts. */
data class FollowPage(val offset: Int, val items: List<UiOptionsItems>)
