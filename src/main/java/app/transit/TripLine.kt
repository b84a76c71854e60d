/*
 * Immutable record of one travel line: its name, description, cities served, linked route key and
 * three URLs.
 */
package app.transit

import androidx.compose.runtime.Immutable
import kotlinx.collections.immutable.ImmutableList

@Immutable
data class TripLine(
    val id: String,
    val name: String,
    val description: String,
    val cities: ImmutableList<String>,
    val routeKey: Int,
    val ticketUrl: String,
    val timeUrl: String,
    val webUrl: String,
)
