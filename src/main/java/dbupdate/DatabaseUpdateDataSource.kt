/*
 * Fetches bus database data over HTTP: the base URL text, the latest version number, a route index
 * and single routes, and it also hands a downloaded database body to BusDatabase. Each suspend
 * method moves to the shared dispatcher from ThemeAccessor and uses one shared plain client.
 * getDBBaseUrl and getDBLastestVersion turn failures into "" and -1 instead of throwing.
 * downloadDatabase passes null on failure. getHashList and getRoute have no catch of their own.
 */
package dbupdate

import android.content.Context
import android.net.Uri
import android.util.SparseArray
import androidx.annotation.WorkerThread
import app.api.ApiUrls
import app.api.AppConfig
import app.extensions.fetchXmlDeflate
import app.network.ClientFactory
import app.notifications.BusDatabase
import app.parser2.RouteHandler
import app.parser2.RouteIndexParser
import app.settings.SettingsHelper
import app.theme.ThemeAccessor
import app.transit.Route
import com.yahoo.mobile.client.share.logging.Log
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

object DatabaseUpdateDataSource {
    private val client = ClientFactory.plainClient
    private val scope = ThemeAccessor.getIoDispatcher()

    private fun buildOrigin(uri: Uri): String {
        // Keeps scheme and authority (host and port), so query and fragment are dropped.
        return uri.scheme + "://" + uri.authority
    }

    suspend fun downloadDatabase(context: Context, dbUrl: String) {
        withContext(scope) {
            // If the fetch throws, the stack trace is printed and the body becomes null, so
            // saveDownload is still called, with null.
            val responseBody: ResponseBody? = try {
                ClientFactory.fetch(client, dbUrl).body
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            BusDatabase.saveDownload(context, responseBody)
        }
    }

    @WorkerThread
    suspend fun getDBBaseUrl(): String {
        return withContext(scope) {
            try {
                val url = AppConfig.busPath + "/bustracker/data/dataurl.txt"
                val response = ClientFactory.fetch(client, url)
                // A non-successful status or a missing body gives "", the same as an exception, so
                // callers cannot tell these cases apart.
                if (!response.isSuccessful) "" else response.body?.string() ?: ""
            } catch (e: Exception) {
                ""
            }
        }
    }

    // Returns -1 when the version cannot be determined
    suspend fun getDBLastestVersion(language: String, country: SettingsHelper.AppLocale): Int {
        return withContext(scope) {
            try {
                val textUrl = ApiUrls.getTextUrl(language, country)
                val uri = Uri.parse(textUrl)
                val path = uri.path ?: return@withContext -1
                val origin = buildOrigin(uri)
                val response = ClientFactory.fetch(client, origin + path)
                // toInt throws on any non-numeric text, such as "12\n", and the catch below turns
                // that into -1 too.
                if (response.isSuccessful) response.body?.string()?.toInt() ?: -1 else -1
            } catch (e: Exception) {
                Log.info("DBUpdateRetrofit", e)
                -1
            }
        }
    }

    suspend fun getHashList(): SparseArray<Route> {
        return withContext(scope) {
            val parser = RouteIndexParser()
            // The parser fills routeIndex as a side effect of fetchXmlDeflate.
            parser.fetchXmlDeflate(ApiUrls.dataIndexUrl)
            parser.routeIndex
        }
    }

    suspend fun getRoute(routeId: Int): Route {
        return withContext(scope) {
            val parser = RouteHandler()
            parser.fetchXmlDeflate(ApiUrls.getRouteListUrl(routeId))
            parser.route
        }
    }
}
