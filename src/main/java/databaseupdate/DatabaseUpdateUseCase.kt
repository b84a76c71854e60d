package databaseupdate

import android.content.Context
import app.api.ApiUrls
import app.settings.SettingsHelper
import dbupdate.DatabaseUpdateDataSource
import java.io.IOException

class DatabaseUpdateUseCase(
    private val dataSource: DatabaseUpdateDataSource = DatabaseUpdateDataSource,
) {
    /**
     * Downloads the server's latest database for targetLocale; BusDatabase.prepareDatabase puts it
     * in place at the next open. Gives the version downloaded, or a failure when the server's
     * version can't be read.
     */
    suspend fun update(context: Context, targetLocale: SettingsHelper.AppLocale): Result<Int> {
        val baseUrl = dataSource.getDBBaseUrl()
        val version = if (baseUrl.isEmpty()) -1 else dataSource.getDBLastestVersion(baseUrl, targetLocale)
        if (version < 0) return Result.failure(IOException("database version unavailable"))
        dataSource.downloadDatabase(context, ApiUrls.getCompressedUrl(baseUrl, targetLocale))
        val settings = SettingsHelper(context)
        settings.lastUpdateVersion = version
        settings.currentDbLang = targetLocale
        return Result.success(version)
    }
}
