/*
 * Sealed result of a location lookup: a fix, a missing fix with an optional cause, disabled
 * services, or denied permission.
 */
package app.location

import android.location.Location
import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
sealed class LocationResult {
    fun asLocation(): Location? {
        // The when must cover every subclass, so a new result type needs a branch here; only
        // ValidLocation yields a non-null Location.
        return when (this) {
            is ValidLocation -> { location }
            is NoLocation -> { null }
            is ServicesDisabled -> { null }
            is PermissionDenied -> { null }
        }
    }

    @StabilityInferred(parameters = 0)
    data class ValidLocation(val location: Location): LocationResult()
    @StabilityInferred(parameters = 0)
    data class NoLocation(val exception: Exception?): LocationResult()
    @StabilityInferred(parameters = 1)
    object ServicesDisabled: LocationResult()
    @StabilityInferred(parameters = 1)
    object PermissionDenied: LocationResult()
}
