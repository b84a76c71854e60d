/*
 * Forwards each fused-provider update's last location into a flow's producer as the app's
 * LocationResult.
 */
package app.location

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.channels.ProducerScope

class LocationUpdateCallback(private val producer: ProducerScope<app.location.LocationResult>) : LocationCallback() {
    override fun onLocationResult(locationResult: LocationResult) {
        // trySend never blocks the callback; a result the channel refuses is dropped.
        producer.trySend(locationResult.lastLocation.let  { it.toLocationResult() })
    }
}
