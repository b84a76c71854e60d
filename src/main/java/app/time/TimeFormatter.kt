/*
 * Turns second counts, ISO 8601 timestamps and episode play times into display strings, using
 * localized units from StringRes. Durations list only nonzero hour and minute parts, and add
 * seconds only when both are zero. Relative dates rely on parseDate, which returns null rather
 * than throwing.
 */
package app.time

import android.content.Context
import app.podcast.nav.StringRes
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import app.podcast.Episode

object TimeFormatter {
    /**
     * Example: 3725 seconds gives hour 1, minute 2 and second 5, so the hour and minute units are
     * appended and seconds are skipped; 0 yields an empty string.
     */
    fun formatDuration(context: Context, seconds: Long): String {
        val hour = (seconds / 3600).toInt()
        val minute = (seconds % 3600 / 60).toInt()
        val second = (seconds - hour * 3600 - minute * 60).toInt()
        return buildString {
            if (hour > 0) {
                append(String.format(context.getString(StringRes.hours_format_unit), hour))
            }
            if (minute > 0) {
                append(String.format(context.getString(StringRes.minutes_format_unit), minute))
            }
            if (isEmpty() && second > 0) {
                append(String.format(context.getString(StringRes.seconds_format_unit), second))
            }
        }
    }

    fun formatRelativeDate(context: Context, isoDate: String?): String {
        // Null or empty input, and text parseDate cannot read, all give an empty string.
        if (isoDate.isNullOrEmpty()) return ""
        return try {
            val date = parseDate(isoDate) ?: return ""
            val now = System.currentTimeMillis()
            val diff = now - date.time

            // Anything under 86,400,000 ms old, including future dates with a negative diff,
            // counts as today; under twice that counts as yesterday; older dates print as
            // yyyy/MM/dd in the default locale.
            when {
                diff < 24 * 60 * 60 * 1000 -> context.getString(StringRes.today)
                diff < 2 * 24 * 60 * 60 * 1000 -> context.getString(StringRes.yesterday)
                else -> {
                    val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                    sdf.format(date)
                }
            }
        } catch (e: ParseException) {
            ""
        }
    }

    fun formatElapsed(context: Context, record: Episode, nowSeconds: Long): String {
        if (record == Episode.empty()) return ""

        val strBuilder = StringBuilder()
        val temSeconds: Int = (nowSeconds - record.timestamp / 1000).toInt()
        val hour: Int = temSeconds / 3600
        val minute: Int = temSeconds % 3600 / 60
        val second: Int = temSeconds - hour * 3600 - minute * 60
        // A gap of one second or less is reported as played just now instead of as a unit string.
        if (hour == 0 && minute == 0 && second <= 1) return context.getString(StringRes.played_now)

        if (hour > 0)
            strBuilder.append(String.format(context.getString(StringRes.hours_format_unit), hour))

        if (minute > 0)
            strBuilder.append(String.format(context.getString(StringRes.minutes_format_unit), minute))

        if (strBuilder.isEmpty() && second > 0)
            strBuilder.append(String.format(context.getString(StringRes.seconds_format_unit), second))

        // The built unit text is substituted into the played-time template.
        return context.getString(StringRes.played_time_format_unit)
            .format("$strBuilder")
    }

    /**
     * Example: 3725 gives "01:02:05" and 125 gives "02:05"; the hour field appears only when it is
     * nonzero.
     */
    fun formatClock(context: Context, seconds: Long): String{
        val hour :Int = (seconds / 3600).toInt()
        val minute :Int = (seconds % 3600 / 60).toInt()
        val second :Int = (seconds - hour * 3600 - minute * 60).toInt()

        return buildString {
            if (hour > 0) {
                append(hour.toString().padStart(2, '0'))
                append(":")
            }
            append(minute.toString().padStart(2, '0')).append(":")
                .append(second.toString().padStart(2, '0'))
        }
    }

    private val parseDate:(String) ->Date? = { isoDate: String ->
        try {
            // A dot signals fractional seconds and selects the .SSS pattern; XXX accepts offsets
            // such as +08:00 or Z.
            val format = if (isoDate.contains(".")) {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH)
            } else {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ENGLISH)
            }
            format.parse(isoDate)
        } catch (e: ParseException) {
            e.printStackTrace()
            null
        }
    }
}
