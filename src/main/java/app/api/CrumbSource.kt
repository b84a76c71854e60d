/*
 * Gives callers a blocking way to get a crumb string; it is meant for worker threads only.
 */
package app.api

import androidx.annotation.WorkerThread

interface CrumbSource {
    @WorkerThread
    fun getCrumbSynchronously(): String
}
