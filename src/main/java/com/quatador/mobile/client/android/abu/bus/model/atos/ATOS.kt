package com.quatador.mobile.client.android.abu.bus.model.atos

/**
 * The membership terms of service state. A user who has not agreed gets either the terms page
 * ([url]) or a notice with its own text and buttons.
 */
data class ATOS(
    val isAgreed: Boolean?,
    val url: String?,
    val title: String?,
    val text: String?,
    val btnMoreText: String?,
    val btnCloseText: String?
)

fun ATOS.agreed(): Boolean = isAgreed == true

/**
 * True when there is no notice to show, only the terms page.
 */
fun ATOS.isEmpty(): Boolean =
    title.isNullOrEmpty() && text.isNullOrEmpty() && btnMoreText.isNullOrEmpty() && btnCloseText.isNullOrEmpty()
