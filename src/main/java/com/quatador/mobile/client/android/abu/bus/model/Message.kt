package com.quatador.mobile.client.android.abu.bus.model

/**
 * One breaking-news entry as the news list shows it.
 */
data class Message(
    val title: String,
    val timeMillis: Long,
    val url: String,
    val imageUrl: String
)
