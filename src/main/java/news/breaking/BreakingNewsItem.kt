/*
 * Models two kinds of breaking-news entry, each with a title, a URL and a fixed category string:
 * "breaking_news" for bus items and "hl_news" for HL items. Each data class keeps its own title
 * and url, passes them to the base, and overrides the getters to return its own values. Equality
 * compares title and url only.
 */
package news.breaking

sealed class BreakingNewsItem(private val title: String, private val url: String, private val category: String) {
    open fun getTitle(): String = title

    open fun getUrl(): String = url

    fun getCategory(): String = category

    data class BusBreakingItem(private val title: String, private val url: String) : 
        BreakingNewsItem(title, url, "breaking_news") {
        override fun getTitle(): String = title

        override fun getUrl(): String = url
    }

    data class HLBreakingItem(private val title: String, private val url: String) : 
        BreakingNewsItem(title, url, "hl_news") {
        override fun getTitle(): String = title

        override fun getUrl(): String = url
    }
}
