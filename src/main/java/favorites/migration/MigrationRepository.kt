/*
 * Forwards the status lookup to MigrationStatusApi.fetchStatus unchanged.
 */
package favorites.migration

import android.content.Context
import app.api.MigrationStatusApi

class MigrationRepository {
    suspend fun getRemoteStatus(context: Context): MigrationStatusApi.MigrationStatus {
        return MigrationStatusApi.fetchStatus(context)
    }

}
