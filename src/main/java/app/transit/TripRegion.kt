/*
 * Immutable record that groups TripLine entries under a region id and name.
 */
package app.transit

import androidx.compose.runtime.Immutable
import kotlinx.collections.immutable.ImmutableList

@Immutable
data class TripRegion(
    val id: String,
    val name: String,
    val lines: ImmutableList<TripLine>,
)
