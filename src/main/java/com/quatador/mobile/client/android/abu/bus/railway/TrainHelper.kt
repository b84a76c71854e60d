package com.quatador.mobile.client.android.abu.bus.railway

import app.api.ApiUrls
import app.res.ResourceIds
import railway.TimeTableEntry
import railway.TypeInfo
import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.SparseArray
import android.view.View
import androidx.annotation.ColorInt
import com.yahoo.mobile.client.share.logging.Log
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TrainHelper {

    private const val DATE_PREFIX_LENGTH = 8

    private var drawableCache: SparseArray<ShapeDrawable>? = null

    /**
     * Maintenance method to remove files which we no longer need as time goes on.
     * Call with `deleteAll=true` to remove every file and the cache file as well.
     */
    @JvmStatic
    fun deleteOldFiles(context: Context, deleteAll: Boolean) {
        val dir = File(context.filesDir, "trains")
        if (!dir.exists()) return

        // The first 8 chars of a file name are the date yyyyMMdd.
        val now = Date()
        // 172800000 ms is 2 days. A file is dated at midnight, so a file dated exactly two days
        // back is earlier than this cutoff and gets deleted.
        now.time = now.time - 172800000

        val sdf = createDayFormat()

        val files = dir.listFiles()
        for (file in files) {
            val name = file.name
            // Names of 8 characters or fewer are never deleted, even with deleteAll.
            if (name.length > DATE_PREFIX_LENGTH) {
                try {
                    // Delete files dated more than 2 days ago.
                    val datePrefix = name.substring(0, DATE_PREFIX_LENGTH)
                    val fileDate = sdf.parse(datePrefix)
                    if (deleteAll || fileDate.compareTo(now) < 0) {
                        file.delete()
                    }
                } catch (ignore: Exception) {
                    Log.info("TrainHelper", ignore)
                }
            }
        }

        // The stops cache file is removed only on a full wipe, never by age.
        if (deleteAll) {
            val stopsCacheFile = File(context.filesDir, ApiUrls.stopsXmlUrl)
            if (stopsCacheFile.exists()) {
                try {
                    stopsCacheFile.delete()
                } catch (ignore: Exception) {
                    Log.info("TrainHelper", ignore)
                }
            }
        }
    }

    private fun createDayFormat(): SimpleDateFormat {
        return SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    }

    /**
     * Parse out the starting/terminal stations and the label
     * from a timetable description.
     * The following timetable descriptions are supported:
     *  1. `LABEL STARTING_STATION - TERMINAL_STATION`
     *  2. `STARTING_STATION - TERMINAL_STATION LABEL`
     * If no known label is found, the whole description is split
     * into stations and the label is left null.
     */
    fun parseTimetableDescription(
        entry: TimeTableEntry,
        labels: Set<String>
    ): TimetableDescription {
        var description: TimetableDescription? = null
        // Try to extract the starting and terminal stations.
        if (entry.isLabelSuffix) {
            // Label is a suffix.
            // Check for presence of each known label and strip it.
            var found: String? = null
            for (label in labels) {
                // The label must be preceded by a space. If several labels match, the first one in
                // set iteration order wins.
                if (entry.description.endsWith(" $label")) {
                    found = label
                    break
                }
            }
            if (found != null) {
                // Drops the label and its space, e.g. "A - B X" (7 chars) with label "X" leaves
                // the first 5 chars, "A - B".
                val matterPostfix = entry.description.substring(0, entry.description.length - found.length - 1)
                description = parseDescription(matterPostfix, found)
            }
        } else {
            var found: String? = null
            for (label in labels) {
                if (entry.description.startsWith("$label ")) {
                    found = label
                    break
                }
            }
            if (found != null) {
                // Skips the label and the following space, e.g. "X A - B" with label "X" leaves "A
                // - B".
                val matterPrefix = entry.description.substring(found.length + 1)
                description = parseDescription(matterPrefix, found)
            }
        }
        // Also covers an empty label set, where the whole description becomes stations.
        if (description == null) {
            // Null means no label found.
            description = parseDescription(entry.description, null)
        }
        return description
    }

    fun getLabels(context: Context, enabled: Boolean): Set<String> {
        return if (enabled) {
            setOf(
                context.getString(ResourceIds.enabledLabel1),
                context.getString(ResourceIds.enabledLabel2)
            )
        } else {
            setOf(
                context.getString(ResourceIds.disabledLabel1),
                context.getString(ResourceIds.disabledLabel2)
            )
        }
    }

    fun formatTime(unixTimestamp: Long, fallbackStr: String): String {
        val ts = Date()
        ts.time = unixTimestamp
        return formatHourMinute(ts, fallbackStr)
    }

    fun formatHourMinute(date: Date, fallbackStr: String): String {
        // Time 0 is the epoch date that parseTimestamp returns on failure, so it shows the fallback
        // text instead of a time.
        return if (date.time == 0L) fallbackStr else SimpleDateFormat(
            "HH:mm",
            Locale.getDefault()
        ).format(date)
    }

    fun createTimestampFormat(): SimpleDateFormat {
        return SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault())
    }

    fun getTimetableFile(context: Context, date: String, stationId: String): File {
        val dir = File(context.filesDir, "trains")
        if (!dir.exists()) {
            dir.mkdir()
        }
        return File(dir, ApiUrls.getStationFileUrl(date, stationId))
    }

    /**
     * Retrieve color mapped to this entry's train type.
     */
    @ColorInt
    fun getColor(
        typeMap: Map<String, TypeInfo>,
        trainTypeId: String,
        @ColorInt defaultColor: Int
    ): Int {
        var color = defaultColor
        // An unknown type id returns defaultColor.
        if (typeMap.containsKey(trainTypeId)) {
            color = typeMap[trainTypeId]!!.color
        }
        return color
    }

    /**
     * Retrieve and transform a trainType value.
     */
    fun getMappedValue(
        typeMap: Map<String, TypeInfo>,
        typeId: String,
        transformer: (String) -> String,
        originalValue: String
    ): String {
        var trainType = originalValue
        if (typeMap.containsKey(typeId)) {
            trainType = transformer.invoke(typeMap[typeId]!!.name)
        }
        return trainType
    }

    /**
     * Check if file exists and is newer than 1 hour.
     */
    fun isFresh(file: File): Boolean {
        val now = Date()
        // 3600000 ms is 1 hour. A missing file is never fresh.
        return file.exists() && now.time < file.lastModified() + 3600000
    }

    fun parseTimestamp(sdf: SimpleDateFormat, str: String): Date {
        // On a parse error or a null result, this returns the epoch date (time 0).
        var parsed = Date()
        // Default to The Epoch!
        parsed.time = 0L
        try {
            parsed = sdf.parse(str) ?: parsed
        } catch (e: ParseException) {
            Log.info("TrainHelper", e)
        }
        return parsed
    }

    /**
     * Apply a colored circle to the background
     */
    fun applyBackground(typeMap: Map<String, TypeInfo>, view: View, trainType: String) {
        if (!typeMap.containsKey(trainType)) {
            // Unknown train type
            return
        }

        val color: Int = getColor(typeMap, trainType, 0)
        // Color 0 is the default for missing entries, so a type mapped to color 0 also gets no
        // background.
        when (color) {
            0 -> {
                return
            }

            else -> {
                // One drawable is cached per color value and the same instance is shared by every
                // view with that color.
                var sd: ShapeDrawable?
                if (drawableCache == null) {
                    drawableCache = SparseArray()
                    sd = null
                } else {
                    sd = drawableCache!![color]
                }
                if (sd == null) {
                    sd = ShapeDrawable(OvalShape())
                    sd.paint.color = color
                    drawableCache!!.put(color, sd)
                }
                view.background = sd
            }
        }
    }

    /**
     * Parse one of the formats,
     *  1. `LABEL STARTING_STATION - TERMINAL_STATION`
     *  2. `STARTING_STATION - TERMINAL_STATION LABEL`
     *
     * and return the stations.
     */
    private fun parseDescription(parsePart: String, label: String?): TimetableDescription {
        // Only " - " with spaces splits. For "A - B - C" the result is start "A" and terminal "B".
        // A part without the separator gives terminal "".
        val split = parsePart.split(" - ")
        // Index OOB handling so we always have a valid result.
        val start = if (split.size > 0) split[0] else ""
        val terminal = if (split.size > 1) split[1] else ""
        return TimetableDescription(start, terminal, label)
    }

    /**
     * Clear the cached circle drawables.
     */
    fun clearDrawableCache() {
        if (drawableCache != null) {
            drawableCache!!.clear()
        }
        // The next applyBackground call builds a new cache.
        drawableCache = null
    }

    fun getCacheFile(context: Context): File {
        return File(context.filesDir, ApiUrls.stopsXmlUrl)
    }

    fun formatDay(day: Date): String {
        return createDayFormat().format(day)
    }

    /**
     * Class to store information about the timetable being viewed.
     */
    data class TimetableDescription(val startingStation: String, val terminalStation: String, val lineLabel: String?)
}
