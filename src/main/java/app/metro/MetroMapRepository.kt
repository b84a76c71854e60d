/*
 * Loads the pair of map files for a named metro through fetchMetroFiles, using a context held by
 * the repository.
 */
package app.metro

import android.content.Context
import androidx.compose.runtime.internal.StabilityInferred
import app.context.ContextHolder
import app.metro.data.fetchMetroFiles
import java.io.File

@StabilityInferred(parameters = 0)
class MetroMapRepository(
    private val context: Context = ContextHolder.context
) {
    suspend fun loadMapFiles (metro:String): Pair<File, File> {
        return fetchMetroFiles(context, metro)
    }
}
