/*
 * Streams device locations from the fused location provider as a cold flow. Each collection
 * registers its own LocationUpdateCallback, which pushes results into the flow. Cancelling the
 * collection unregisters that callback. Every registration outcome is logged through
 * ApiLogReporter.
 */
package app.location

import android.annotation.SuppressLint
import android.content.Context
import android.os.Looper
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class FusedLocationProviderFinder(
        private val useHighAccuracy: Boolean = true,
        private val callerName: String,
        private val applicationContext: Context
) : LocationFinder {

    private val fusedClient = LocationServices.getFusedLocationProviderClient(applicationContext)

    private val apiLogger: ApiLogReporter = ApiLogReporter(callerName, applicationContext)

    private val locationRequest = LocationRequest.create().apply {
        // A true useHighAccuracy selects balanced-power priority and false selects low power;
        // updates are requested every 2 s, at most every 1 s, and only after 50 m of movement.
        setPriority(if (useHighAccuracy) LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY else LocationRequest.PRIORITY_LOW_POWER)
        setInterval(2000)
        setFastestInterval(1000)
        setSmallestDisplacement(50f)
    }

    @SuppressLint("MissingPermission")
    override fun invoke(): Flow<LocationResult> = callbackFlow<LocationResult> {
        val locationUpdateCallback = LocationUpdateCallback(this)
        // Callbacks run on the collecting thread's looper, or on the main looper if that thread
        // has none. A failed registration closes the flow with the exception so collectors see the
        // error. The completion listener logs success and failure alike.
        fusedClient.requestLocationUpdates(locationRequest, locationUpdateCallback, Looper.myLooper() ?: Looper.getMainLooper())
                .addOnFailureListener { e -> close(e) }
        .addOnCompleteListener{ task ->
            apiLogger.logException(task.exception)
        }
        // Suspends until the collector cancels or the flow closes, then stops updates for this
        // callback.
        awaitClose { fusedClient.removeLocationUpdates(locationUpdateCallback) }
    }
}
