package app.location

import kotlinx.coroutines.flow.Flow

/**
 * Because invoke is its single abstract method, a lambda can implement it.
 */
fun interface LocationFinder {
    operator fun invoke(): Flow<LocationResult>
}
