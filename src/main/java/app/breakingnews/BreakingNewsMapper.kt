/*
 * Flattens a breaking-news response into messages, dropping null stream entries and entries
 * without content; a null response or any missing level yields an empty list.
 */
package app.breakingnews

import app.extensions.parseDate
import com.quatador.mobile.client.android.abu.bus.model.BreakingNews
import com.quatador.mobile.client.android.abu.bus.model.Message

object BreakingNewsMapper {

    fun toMessages(news: BreakingNews?): List<Message> = news?.data?.blendedStream?.stream?.filterNotNull()?.mapNotNull { it.content }?.map { content ->
        val modifiedTimeMillis: Long = content.modifiedTime.parseDate()?.timeInMillis ?: 0L
        val pubTimeMillis: Long = content.pubDate.parseDate()?.timeInMillis ?: 0L
        // A missing or unparsable modified time (0) falls back to the publish time, and missing
        // URLs become empty strings.
        Message(
            title = content.title,
            timeMillis = if (modifiedTimeMillis == 0L) pubTimeMillis else modifiedTimeMillis,
            url = content.clickThroughUrl?.url ?: content.canonicalUrl?.url ?: "",
            imageUrl = content.thumbnail?.findImageUrl() ?: "",
        )
    } ?: emptyList()
}
