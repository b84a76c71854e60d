package app.location

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class EmptyLocationFinder(private val result: LocationResult2) : LocationFinder{
    /**
     * Emits the fixed result once and completes, again on every collection.
     */
    override fun invoke(): Flow<LocationResult2> = flow<LocationResult2> { this.emit(result) }
}
