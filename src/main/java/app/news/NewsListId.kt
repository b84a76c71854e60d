/*
 * Groups the breaking-news and top-news list identifiers into one value.
 */
package app.news

data class NewsListId(
    val breakingNewsListId: String,
    val topNewsListId: String,
)
