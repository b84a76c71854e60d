/*
 * A LocationFinder whose flow emits the single given result and then completes, without querying
 * any provider.
 */
package app.location

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class EmptyLocationFinder(private val result: LocationResult) : LocationFinder{
    override fun invoke(): Flow<LocationResult> = flow<LocationResult> { this.emit(result) }
}
