package com.quatador.mobile.client.android.abu.bus.model

import org.json.JSONObject

/**
 * A promotion card of the dashboard; name is its label in the "more" menu.
 */
sealed class DashboardPromotion {
    abstract val name: String

    data class Normal(
        override val name: String,
        val title: String,
        val description: String,
        val icon: String,
        val url: String
    ) : DashboardPromotion()

    data class Podcast(
        val title: String,
        val url: String,
        val imageUrl: String,
        val artistName: String,
        val description: String,
        val duration: Long,
        val id: String?
    ) : DashboardPromotion() {
        override val name: String
            get() = title
    }

    companion object {
        /**
         * Builds a promotion from one remote-config entry. A podcast entry takes its content from
         * [podcast]; any other entry needs a name. Inline, so [podcast] may call the caller's suspend
         * functions.
         */
        inline fun create(json: JSONObject, podcast: () -> DashboardPromotion?): DashboardPromotion? =
            if (json.optString("type") == "podcast") {
                podcast()
            } else {
                json.optString("name").takeIf { it.isNotEmpty() }?.let { name ->
                    Normal(
                        name,
                        json.optString("title"),
                        json.optString("description"),
                        json.optString("icon"),
                        json.optString("url")
                    )
                }
            }

        fun createPodcast(
            title: String,
            url: String,
            imageUrl: String,
            artistName: String,
            description: String,
            duration: Long,
            id: String?
        ): DashboardPromotion = Podcast(title, url, imageUrl, artistName, description, duration, id)
    }
}
