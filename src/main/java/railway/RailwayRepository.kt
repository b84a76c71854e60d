/*
 * Loads railway data on the IO dispatcher and reports problems through Result values instead of
 * throwing. The station index and each station's timetable are cached as files. A file is
 * downloaded again only when TrainHelper does not consider it fresh. A failed download is just
 * logged, so an older cached file can still be read. Cached files that parse to nothing are
 * deleted so that a later call fetches them again. Train info comes straight from the API service
 * without caching.
 */
package railway

import android.content.Context
import app.api.ApiUrls
import app.api.BusTrackerApi
import app.api2.RouteRetrofit
import app.context.ContextHolder
import app.dto.RegionMapper
import app.extensions.parseXmlDeflate
import app.extensions.deleteIfExists
import app.extensions.downloadAtomically
import app.parser2.StationIndexHandler
import app.parser2.TimetableHandler
import app.theme.ThemeAccessor
import com.quatador.mobile.client.android.abu.bus.railway.TrainHelper
import com.yahoo.mobile.client.share.logging.Log
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class RailwayRepository(
    val applicationContext: Context = ContextHolder.context,
    private val ioDispatcher: CoroutineDispatcher = ThemeAccessor.getIoDispatcher(),
    private val service: BusTrackerApi = RouteRetrofit.api,
) {

    companion object {
        private const val TAG = "RailwayRepository"
    }

    /**
     * Download errors are swallowed. The result depends only on what readRailwayData gets from the
     * cache file afterwards, so a stale file that still lists stations yields success.
     */
    suspend fun getRailwayData(): Result<RailwayData> = withContext(ioDispatcher) {

        val file = TrainHelper.getCacheFile(applicationContext)

        if (!TrainHelper.isFresh(file)) {
            try {
                ApiUrls.trainsUrl.downloadAtomically(file, applicationContext.cacheDir)
            } catch (e: Exception) {
                Log.debug(TAG, "error", e)
            }
        }

        val data = readRailwayData(file)

        // An empty station list covers three cases: a missing file, a parse failure and a file
        // with no stations. Deleting the file makes the next call download again.
        if (data.stationList.isEmpty()) {
            file.deleteIfExists()
            Result.failure(IllegalStateException("Invalid station file"))
        } else {
            Result.success(data)
        }
    }

    suspend fun getStationTimeTable(
        lineId: String,
        stnId: String,
    ): Result<List<TimeTableEntry>> = withContext(ioDispatcher) {

        val file = TrainHelper.getTimetableFile(applicationContext, lineId, stnId)

        if (!TrainHelper.isFresh(file)) {
            // Declared outside the try so that finally can remove the temporary file however the
            // download ends.
            var temp: File? = null
            try {
                temp = File.createTempFile("timetable", "tmp", applicationContext.cacheDir)

                ApiUrls
                    .getTrainInfoUrl(lineId, stnId)
                    .downloadAtomically(temp, applicationContext.cacheDir)

                // Only a non-empty download replaces the cached timetable, so an empty response
                // leaves the previous file in place.
                if (temp.length() > 0) {
                    if (file.exists()) {
                        file.delete()
                    }

                    temp.renameTo(file)
                }

            } catch (e: Exception) {
                Log.debug(TAG, "error", e)
            } finally {
                temp?.delete()
            }
        }

        // This is also reached after a failed download, so an older cached timetable may be parsed
        // here.
        if (file.exists()) {
            val result: Result<List<TimeTableEntry>> = try {

                val timetableHandler = TimetableHandler()
                val timetableInput = FileInputStream(file)
                timetableHandler.parseXmlDeflate(timetableInput)
                Result.success(timetableHandler.timetables)
            } catch (e: Exception) {
                Result.failure(e)
            }

            // Drop a cached timetable that could not be read or holds no entries
            if ((result.getOrNull() ?: emptyList()).isEmpty()) {
                file.deleteIfExists()
            }

            result
        } else {
            Result.failure(IllegalStateException("no timetable file"))
        }
    }

    /**
     * Any exception thrown by the service becomes a failed Result, while a Result the service
     * returns is passed on unchanged.
     */
    suspend fun getTrainInfo(operatorId: String, trainNumber: String): Result<TrainInfo> =
        withContext(ioDispatcher) {
            try {
                service.getTrainInfo(operatorId, trainNumber)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    // Falls back to empty data when the file is missing or cannot be parsed
    private fun readRailwayData(file: File): RailwayData {

        if (!file.exists()) {
            return RailwayData()
        }

        return try {

            val stationIndexHandler = StationIndexHandler()
            val stationIndexInput = FileInputStream(file)
            stationIndexHandler.parseXmlDeflate(stationIndexInput)

            val typeMap = stationIndexHandler.types
            // Region entries are converted through RegionMapper. Types and stations are used
            // exactly as the handler produced them.
            val regionList = stationIndexHandler.regions.map(RegionMapper::map)
            val stationList = stationIndexHandler.stations

            RailwayData(typeMap, regionList, stationList)

        } catch (e: Exception) {
            RailwayData()
        }
    }
}
