/*
 * Chooses a location source from permission, settings and Play services state and returns the flow
 * produced by invoking it; the checks run in order, so missing permission is reported even when
 * services are also off.
 */
package app.location

import android.content.Context
import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.flow.Flow

@StabilityInferred(parameters = 1)
object LocationFinder2 {

    fun find(useGps: Boolean, callerName: String, applicationContext: Context) : Flow<LocationResult> {
        val finder = when {
            !LocationHelper.hasLocationPermission(applicationContext) -> {
                EmptyLocationFinder(LocationResult.PermissionDenied)
            }
            !LocationHelper.isLocationEnabled(applicationContext) -> {
                EmptyLocationFinder(LocationResult.ServicesDisabled)
            }
            LocationHelper.isGooglePlayServicesAvailable(applicationContext) -> {
                FusedLocationProviderFinder(useGps, callerName, applicationContext)
            }
            else -> { LocationManagerFinder(useGps, applicationContext) }
        }
        // The chosen finder is invoked here; callerName reaches only the fused provider finder.
        return finder()
    }
}
