package app.transit

import androidx.compose.runtime.Immutable
import gb.c_2

/**
 * Marked immutable for Compose, so lines must not change after construction.
 */
@Immutable
data class TripRegion(
    val id: String,
    val name: String,
    val lines: c_2<TripLine>,
)
