package com.quatador.mobile.client.android.abu.bus.model

import com.google.gson.JsonObject

/**
 * Reply of the editorial-list stream view: a page of news and the pagination for the next page.
 */
data class BreakingNews(
    val data: BreakingNewsData?
) {
    data class BreakingNewsData(
        val blendedStream: BlendedStream?
    ) {
        /**
         * pagination is kept as the server sent it, to be sent back for the next page.
         */
        data class BlendedStream(
            val stream: List<Stream?>?,
            val pagination: JsonObject?
        ) {
            data class Stream(
                val contentType: String?,
                val content: Content?
            ) {
                data class Content(
                    val title: String,
                    val pubDate: String?,
                    val modifiedTime: String?,
                    val providerContentUrl: String?,
                    val clickThroughUrl: Url?,
                    val canonicalUrl: Url?,
                    val thumbnail: Thumbnail?
                ) {
                    data class Url(
                        val url: String?
                    )

                    data class Thumbnail(
                        val resolutions: List<Resolution?>?
                    ) {
                        data class Resolution(
                            val url: String?
                        )

                        /**
                         * The first resolution that has a url.
                         */
                        fun findImageUrl(): String? =
                            resolutions?.firstOrNull { !it?.url.isNullOrEmpty() }?.url
                    }
                }
            }
        }
    }
}
