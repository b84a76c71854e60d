/*
 * Keeps only the title and links of each highlight entry and reuses the Url type of BreakingNews.
 * Entries and fields may all be null.
 */
package com.quatador.mobile.client.android.abu.bus.model

import com.quatador.mobile.client.android.abu.bus.model.BreakingNews.BreakingNewsData.BlendedStream.Stream.Content.Url

/**
 * The highlight news part of the integrated breaking-news stream.
 */
data class HLBreakingNews(
    val stream: List<Stream?>?
) {
    data class Stream(
        val content: Content?
    ) {
        data class Content(
            val title: String?,
            val clickThroughUrl: Url?,
            val canonicalUrl: Url?
        )
    }
}
