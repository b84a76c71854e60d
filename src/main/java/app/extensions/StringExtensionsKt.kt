package app.extensions

import android.text.Spanned
import androidx.core.text.HtmlCompat
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Transform the HTML content in this [String] instance to a [Spanned] value by
 * translating the content to a Spanned value based on the HTML tags ad CSS styling.
 *
 * Uses [HtmlCompat.fromHtml] in legacy mode to build the [Spanned] instance.
 */
fun String.fromHtml2() : Spanned {
    return HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)
}

fun String?.parseDate(): Calendar? {
    // Null or empty input returns null without trying to parse.
    if(this == null || this.length == 0) {
        return null
    }
    var date = this
    try {
        var cal: Calendar?
        date = date.replace("Z", "+00:00")
        // Drop the colon from the zone offset.
        date = date.replace("(.+)(\\+|-)(\\d+):(\\d+)".toRegex(),"$1$2$3$4");

        // Add milliseconds when they are missing.
        date = date.replace("(:\\d\\d)(\\+|-)(\\d\\d\\d\\d)".toRegex(),"$1.000$2$3");

        // After rewriting, input must match this pattern, e.g. seconds, then ".SSS", then an
        // offset like "+0530". Otherwise null is returned.
        val sdf2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())
        val rtnDate = sdf2.parse(date)
        cal = Calendar.getInstance()
        cal.time = rtnDate
        return cal
    } catch (e: ParseException) {
        e.printStackTrace()
        return null
    }
}

fun String?.parseIntOrDefault(default: Int): Int {
    try {
        // Null, non-numeric or out-of-range text all yield default.
        return this?.toInt() ?: default
    } catch (ignore: Exception) {
    }
    return default
}

fun String?.urlDecode(): String {
    // Null becomes "". If decoding throws, the input is returned unchanged.
    var ret = this ?: ""
    try {
        if(this != null) {
            ret = URLDecoder.decode(this, "UTF-8")
        }
    } catch (ignore: Exception) {
    }
    return ret
}

fun String?.urlEncode(): String {
    var ret = this ?: ""
    try {
        if(this != null) {
            // Form encoding: spaces become "+".
            ret = URLEncoder.encode(this, "UTF-8")
        }
    } catch (ignore: Exception) {
    }
    return ret
}
