/*
 * Exception carrying a fixed message about missing location permission.
 */
package app.location

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
class LocationPermissionException: Exception("location permission not permitted")
