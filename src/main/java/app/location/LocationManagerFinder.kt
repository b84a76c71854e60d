package app.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

@StabilityInferred(parameters = 0)
class LocationManagerFinder(
    private val useGps: Boolean,
    applicationContext: Context
): LocationFinder {
    private val context = applicationContext
    private val locationManager: LocationManager? = applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    /**
     * Shared by every collection of this flow and reset to the best last known fix each time one
     * starts.
     */
    private var lastLocation: Location? = null

    @SuppressLint("MissingPermission")
    override operator fun invoke(): Flow<LocationResult> = callbackFlow {
        // Emits every update, then again when it replaces the best known fix
        val listener = object : LocationListener {
            // trySend does not suspend the callback; if the channel cannot take a value, that
            // update is dropped.
            override fun onLocationChanged(location: Location) {
                this@callbackFlow.trySend(location.toLocationResult())
                if (isBetterLocation(location, lastLocation)) {
                    lastLocation = location
                    this@callbackFlow.trySend(location.toLocationResult())
                }
            }

            override fun onProviderDisabled(provider: String) { }

            override fun onProviderEnabled(provider: String) { }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?){}
        }
        locationManager?.let {
            val enabledProviderNames = it.getProviders(true)
            enabledProviderNames.forEach { providerName ->
                if (providerName != LocationManager.GPS_PROVIDER || useGps) {
                    // Updates come at most once per 1000 ms and only after moving 50 m.
                    it.requestLocationUpdates(providerName, 1000L, 50.0F, listener)
                }
            }
            // Sent after the listeners are registered; it is never null, so each collection starts
            // with a location.
            val bestLocation = findBestLastLocation(it)
            lastLocation = bestLocation
            send(bestLocation.toLocationResult())
        }
        // Keeps the flow open until collection ends, then unregisters the listener. With no
        // LocationManager, nothing is ever emitted.
        awaitClose {
            locationManager?.removeUpdates(listener)
        }
    }

    @SuppressLint("MissingPermission")
    private fun findBestLastLocation(locationManager: LocationManager): Location {
        var bestLocation: Location? = null
        // Unlike the update request above, this also reads disabled providers.
        val providerNames = locationManager.allProviders
        for (providerName in providerNames) {
            val currentLocation = locationManager.getLastKnownLocation(providerName)
            if (currentLocation != null && isBetterLocation(currentLocation, bestLocation)) {
                bestLocation = currentLocation
            }
        }
        // Fallback when no provider has a last known location
        return bestLocation ?: Location(LocationManager.NETWORK_PROVIDER).apply {
            longitude = -10.toDouble()
            latitude = -10.toDouble()
        }
    }

    /** determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new
     *   one
     */
    private fun isBetterLocation(location: Location?, currentBestLocation: Location?): Boolean {
        // 120,000 ms is two minutes, so a fix 150 s newer wins whatever its accuracy.
        val timeDelta = 120_000
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true
        }
        if (location == null) {
            return false
        }

        // Check whether the new location fix is newer or older
        val timeDifference = location.time - currentBestLocation.time
        val isMuchNewer = timeDifference > timeDelta
        val isMuchOlder = timeDifference < -timeDelta
        val isNewer = timeDifference > 0

        // If it's been more than a couple of minutes since the current location, use the new location
        if (isMuchNewer) {
            return true
        } else if (isMuchOlder) {
            return false
        }

        // Check whether the new location fix is more or less accurate
        val accuracyDifference = (location.accuracy - currentBestLocation.accuracy).toInt()
        val isLessAccurate = accuracyDifference > 0
        val isMoreAccurate = accuracyDifference < 0
        // A fix more than 200 m worse is rejected even when it is newer and from the same
        // provider.
        val isSignificantlyLessAccurate = accuracyDifference > 200

        // Check if the old and new location are from the same provider
        val isFromSameProvider: Boolean = isSameProvider(location.provider, currentBestLocation.provider)

        // Determine location quality using a combination of timeliness and accuracy
        return if (isMoreAccurate) {
            true
        } else if (isNewer && !isLessAccurate) {
            true
        } else isNewer && !isSignificantlyLessAccurate && isFromSameProvider
    }

    /** Checks whether two providers are the same  */
    private fun isSameProvider(provider1: String?, provider2: String?): Boolean {
        // Two null providers count as the same.
        return if (provider1 == null) {
            provider2 == null
        } else provider1 == provider2
    }
}
