/*
 * Supplies the dashboard's remote data through three suspend calls, each handing off to a
 * collaborator; the region status and breaking news sources are constructor parameters with
 * defaults, while migration status goes straight to MigrationStatusApi.
 */
package app.dashboard

import android.content.Context
import app.api.MigrationStatusApi
import com.quatador.mobile.client.android.abu.bus.model.IntegratedBreakingNewsStream
import news.breaking2.BreakingNewsApi
import news.breaking2.BreakingNewsApiHolder
import region.RegionStatus

/**
 * Dashboard 所需的遠端資料存取。
 */
class DashboardRepository(
    private val regionBlocker: RegionStatus = RegionStatus(),
    private val ncp: BreakingNewsApi = BreakingNewsApiHolder.getService(),
) {

    suspend fun fetchRegionStatus(): RegionStatus.RegionInfo =
        regionBlocker.fetchRegionInfo()

    /**
     * Passes the application context to the API rather than the context the caller gave.
     */
    suspend fun fetchNcpStatus(context: Context): MigrationStatusApi.MigrationStatus =
        MigrationStatusApi.fetchStatus(context.applicationContext)

    /**
     * Because of getOrNull, callers get null instead of a result wrapper when no stream is
     * available.
     */
    suspend fun fetchIntegratedBreakingNews(
        listId: String,
        hlListId: String,
        count: Int?,
        snippetCount: Int?,
    ): IntegratedBreakingNewsStream? =
        ncp.getIntegratedBreakingNewsStream(
            listId = listId,
            hlListId = hlListId,
            count = count,
            snippetCount = snippetCount,
        ).getOrNull()
}
