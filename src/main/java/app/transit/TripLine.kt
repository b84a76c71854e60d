package app.transit

import androidx.compose.runtime.Immutable
import gb.c_2

/**
 * Marked immutable so Compose may skip recomposition for unchanged instances.
 */
@Immutable
data class TripLine(
    val id: String,
    val name: String,
    val description: String,
    val cities: c_2<String>,
    val routeKey: Int,
    val ticketUrl: String,
    val timeUrl: String,
    val webUrl: String,
)
