/*
 * Holds the estimations of one route, keyed by path id.
 */
package app.transit

import android.util.SparseArray
import estimation.Estimation

data class RouteEstimation(
    val routeKey: Int,
    val estimations: SparseArray<Estimation>
) {
    fun getEstimation(pathId: Int): Estimation? {
        // A pathId that is not in the SparseArray gives null.
        return if (estimations.indexOfKey(pathId) >= 0) estimations[pathId]
        else null
    }
}
