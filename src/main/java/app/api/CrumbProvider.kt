/*
 * Supplies the crumb from the preference API.
 */
package app.api

import androidx.annotation.WorkerThread
import app.api2.PreferenceRetrofit
import kotlinx.coroutines.runBlocking

object CrumbProvider : CrumbSource {
    @WorkerThread
    override fun getCrumbSynchronously(): String {
          return runBlocking { getCrumb() }
    }

    /**
     * A failed request or a null crumb yields an empty string instead of an error.
     */
    suspend fun getCrumb(): String = PreferenceRetrofit.api.getCrumb().getOrNull()?.crumb ?: ""

}
