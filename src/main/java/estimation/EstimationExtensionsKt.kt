/*
 * Turns a bus arrival status, its message and its remaining seconds into styled text plus a
 * matching drawable. It does this for Compose, where EstimationText lays an AnnotatedString over
 * an Image, and for classic TextViews, where styledText builds a Spannable that
 * bindTextAndBackground applies together with a background. Both paths first take fixed labels
 * from getStatusText, choosing Chinese or English by the isZhTW or isAlternate flag. Each status
 * then gets its own colour, size and weight, and minute counts come from integer division of
 * seconds by 60. statusDescription gives unstyled text for the same statuses, and formatDuration
 * turns milliseconds into a minutes or seconds string.
 */
package estimation

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.core.content.ContextCompat
import app.bus.theme.BusTheme
import app.extensions.setAbsoluteSize
import app.extensions.setBoldStyle
import app.extensions.setForegroundColor
import app.extensions.setFontSpan
import app.res.DrawableIds
import app.res.ResourceIds
import app.res.ValueIds
import app.resources2.FontIds
import app.transit.EstimationStatus
import java.util.Calendar

/**
 * Stacks the status icon under centred text inside a Box. The caller's modifier goes on the Box
 * only, and each child is centred with its own Modifier. isZhTW chooses both the language of the
 * fixed labels and the larger sizes, 16 against 14.
 */
@Composable
fun EstimationText(
    status: EstimationStatus,
    message: String,
    remainSeconds: Int,//預估到站時間 秒
    isZhTW: Boolean,
    modifier: Modifier = Modifier
) {
    // Statuses with a fixed label get it here; for the others this is message unchanged, so
    // message must already hold the text to display.
    val stringText = getStatusText(
        status = status,
        isZhTW = isZhTW,
        message = message
    )
    val annotated = when (status) {
        EstimationStatus.NoNetwork -> {
            // NoNetwork ignores stringText, which would be message, and always shows a fixed
            // offline label.
            textStyleOther(stringResId = if (isZhTW) "網路離線" else "Offline", isZhTW = isZhTW)
        }
        EstimationStatus.Loading, EstimationStatus.Stopping,
        EstimationStatus.ClientTimeout, EstimationStatus.ServerTimeout,
        EstimationStatus.NoData -> {
            textStyleOther(stringResId = stringText, isZhTW = isZhTW)
        }
        EstimationStatus.Arrived -> {
            val color = colorResource(id = ValueIds.colorArrived)
            // Arrived is Bold at 16 in Chinese and SemiBold at 14 otherwise, always in the arrived
            // colour.
            val fontSize = if (isZhTW) BusTheme.getTextSp(16) else BusTheme.getTextSp(14)
            val fontWeight = if (isZhTW) FontWeight.Bold else FontWeight.SemiBold
            buildAnnotatedString {
                withStyle(
                    SpanStyle(
                        color = color,
                        fontSize = fontSize,
                        fontWeight = fontWeight
                    )
                ) {
                    append(if (isZhTW) "進站中" else "Approach")
                }
            }
        }
        // Arriving and OnTheWay share the minutes layout and differ only in colour; large follows
        // isZhTW, so the unit is 16 in Chinese and 14 otherwise.
        EstimationStatus.Arriving -> {
            textWithMinutes(
                large = isZhTW,
                remainSeconds = remainSeconds,
                zhTW = isZhTW,
                color = colorResource(id = ValueIds.colorArriving)
            )
        }
        EstimationStatus.OnTheWay -> {
            textWithMinutes(
                large = isZhTW,
                remainSeconds = remainSeconds,
                zhTW = isZhTW,
                color = colorResource(id = ValueIds.colorDefault)
            )
        }
        EstimationStatus.ArrivalAt -> {
            val color = colorResource(id = ValueIds.colorDefault)
            // ArrivalAt shows stringText, which is message, at a fixed size of 20 in both
            // languages.
            val fontSize = BusTheme.getTextSp(20)
            buildAnnotatedString {
                withStyle(
                    SpanStyle(
                        color = color,
                        fontSize = fontSize,
                        fontWeight = FontWeight.Medium
                    )
                ) {
                    append(stringText)
                }
            }
        }
        else -> {
            // Skip, NotExisted, ServOver, Depart, UpdateData and Unknown reach this branch; the
            // styling matches textStyleOther, but size and weight are passed explicitly.
            if (isZhTW) {
                text(stringResId = stringText, size = 16, fontWeight = FontWeight.Medium)
            } else {
                text(stringResId = stringText, size = 14, fontWeight = FontWeight.SemiBold)
            }
        }
    }
    // Uses the same status-to-icon mapping as iconResource. There is no else branch, so adding an
    // EstimationStatus value stops this from compiling until it is mapped.
    val backgroundResId = when (status) {
        EstimationStatus.NoNetwork, EstimationStatus.Loading, EstimationStatus.Stopping,
        EstimationStatus.ClientTimeout, EstimationStatus.ServerTimeout,
        EstimationStatus.NoData -> DrawableIds.iconDefault
        EstimationStatus.Arrived -> DrawableIds.iconArrived
        EstimationStatus.Arriving -> DrawableIds.iconArriving
        EstimationStatus.OnTheWay -> DrawableIds.iconOnTheWay
        EstimationStatus.ArrivalAt -> DrawableIds.iconArrivalAt
        EstimationStatus.Skip -> DrawableIds.iconDefault
        EstimationStatus.NotExisted -> DrawableIds.iconDefault
        EstimationStatus.ServOver -> DrawableIds.iconDefault
        EstimationStatus.Depart -> DrawableIds.iconDefault
        EstimationStatus.UpdateData -> DrawableIds.iconDefault
        EstimationStatus.Unknown -> DrawableIds.iconDefault
    }
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = modifier
    ) {
        // The Image is emitted before the Text, so the text is drawn on top of the icon.
        Image(
            painter = painterResource(backgroundResId),
            contentDescription = "",
            modifier = Modifier.align(Alignment.Center)
        )
        Text(
            text = annotated, modifier = Modifier.align(Alignment.Center),
            textAlign = TextAlign.Center
        )
    }
}

//其他 status 文字描述
@Composable
private fun textStyleOther(stringResId: String, isZhTW: Boolean): AnnotatedString {
    // Every status routed here uses the default colour; only size and weight vary with isZhTW.
    val color = colorResource(ValueIds.colorDefault)
    val style = if (isZhTW) {
        SpanStyle(
            color = color,
            fontSize = BusTheme.getTextSp(16),
            fontWeight = FontWeight.Medium
        )
    } else {
        SpanStyle(
            color = color,
            fontSize = BusTheme.getTextSp(14),
            fontWeight = FontWeight.SemiBold
        )
    }
    return buildAnnotatedString {
        withStyle(style) {
            append(stringResId)
        }
    }
}

/**
 * Builds a single span in the default colour; size is the number handed to BusTheme.getTextSp, for
 * example 16 for Chinese in the fallback branch.
 */
@Composable
private fun text(
    stringResId: String,
    size: Int,
    fontWeight: FontWeight
): AnnotatedString {
    val color = colorResource(ValueIds.colorDefault)
    val fontSize = BusTheme.getTextSp(size)
    return buildAnnotatedString {
        withStyle(
            SpanStyle(
                color = color,
                fontSize = fontSize,
                fontWeight = fontWeight
            )
        ) {
            append(stringResId)
        }
    }
}

//即將進站/預估進站 文字描述
@Composable
private fun textWithMinutes(large: Boolean, remainSeconds: Int, zhTW: Boolean, color: Color): AnnotatedString {
    // Integer division truncates toward zero: 119 seconds shows 1, anything from 0 to 59 shows 0,
    // and -61 shows -1.
    val minutes = remainSeconds / 60
    return if (zhTW) {
        textSpannable(color = color, large = large, minutes = minutes, stringResId = "分")
    } else {
        textSpannable(color = color, large = large, minutes = minutes, stringResId = "mins")
    }
}

/**
 * Produces, for example, 5 then a space then the unit: the number at 24 with Medium weight, an
 * unstyled space, then the unit at 16 or 14 with Normal weight, all in the given colour.
 */
@Composable
private fun textSpannable(color: Color, large: Boolean, minutes: Int, stringResId: String): AnnotatedString {
    val spSize = BusTheme.getTextSp(24)
    val spSize2 = if (large) BusTheme.getTextSp(16) else BusTheme.getTextSp(14)
    return buildAnnotatedString {
        withStyle(
            SpanStyle(
                color = color,
                fontSize = spSize,
                fontWeight = FontWeight.Medium
            )
        ) {
            append(minutes.toString())
        }
        append(" ")
        withStyle(
            SpanStyle(
                color = color,
                fontSize = spSize2,
                fontWeight = FontWeight.Normal
            )
        ) {
            append(stringResId)
        }
    }
}

/**
 * Applies the styled text first and the background second on the same TextView, then returns it
 * for further chaining. showIcon defaults to true, so callers get the icon drawable unless they
 * pass false.
 */
fun TextView.bindTextAndBackground(
    data: EstimationChangePayload,
    isAlternate: Boolean,
    showIcon: Boolean = true
): TextView {
    applyText(
        data = data,
        isAlternate = isAlternate
    ).applyBackground(
        data = data,
        showIcon = showIcon
    )
    return this
}

fun TextView.applyBackground(data: EstimationChangePayload, showIcon: Boolean): TextView {
    // showIcon switches between the icon drawable and the status background drawable; both are
    // chosen from the payload's status.
    setBackgroundResource(if (showIcon) data.iconResource() else data.backgroundResource())
    return this
}

@DrawableRes
fun EstimationChangePayload.backgroundResource(): Int {
    // Loading and Stopping share one background, as do the two timeouts; any status not listed
    // falls to the default.
    return when (status) {
        EstimationStatus.Arriving -> DrawableIds.backgroundArriving
        EstimationStatus.OnTheWay -> DrawableIds.backgroundOnTheWay
        EstimationStatus.Loading, EstimationStatus.Stopping -> DrawableIds.backgroundLoading
        EstimationStatus.Arrived -> DrawableIds.backgroundArrived
        EstimationStatus.Unknown -> DrawableIds.backgroundUnknown
        EstimationStatus.ClientTimeout, EstimationStatus.ServerTimeout -> DrawableIds.backgroundTimeout
        else -> DrawableIds.backgroundDefault
    }
}

fun TextView.applyText(data: EstimationChangePayload, isAlternate: Boolean, isSpanned: Boolean = true): TextView {
    val value = data.styledText(context = context, isAlternate = isAlternate)
    // With isSpanned false, toString keeps the characters but drops every colour, size and font
    // span.
    text = if (isSpanned) value else value.toString()
    return this
}

/**
 * Mirrors the when block of EstimationText with the same status grouping and labels. Here sizes go
 * through setAbsoluteSize, and weight comes from font resources or a bold style span instead of
 * FontWeight.
 */
fun EstimationChangePayload.styledText(context: Context, isAlternate: Boolean): CharSequence {
    val statusText = getStatusText(status, isAlternate, message)
    return when (status) {
        EstimationStatus.NoNetwork -> sizedText(
            stringResId = if (isAlternate) "網路離線" else "Offline",
            isAlternate = isAlternate,
            context = context
        )
        EstimationStatus.Loading, EstimationStatus.Stopping,
        EstimationStatus.ClientTimeout, EstimationStatus.ServerTimeout,
        EstimationStatus.NoData -> sizedText(statusText, isAlternate, context)
        // Chinese Arrived text gets a bold style span, while English gets the regular font span
        // instead.
        EstimationStatus.Arrived -> if (isAlternate) {
            SpannableString("進站中").apply {
                setForegroundColor(
                    ContextCompat.getColor(context, ValueIds.colorArrived)
                )
                setAbsoluteSize(16)
                setBoldStyle()
            }
        } else {
            SpannableString("Approach").apply {
                setForegroundColor(ContextCompat.getColor(context, ValueIds.colorArrived))
                setAbsoluteSize(14)
                setFontSpan(context, FontIds.regular)
            }
        }
        // minutesText returns a Spannable whose sizes and fonts are already set. The colour is
        // added afterwards through setForegroundColor, so Arriving and OnTheWay differ only in
        // this call.
        EstimationStatus.Arriving -> minutesText(
            seconds = remainingSeconds,
            isAlternate = isAlternate,
            context = context
        ).setForegroundColor(
            color = ContextCompat.getColor(context, ValueIds.colorArriving)
        )
        EstimationStatus.OnTheWay -> minutesText(
            seconds = remainingSeconds,
            isAlternate = isAlternate,
            context = context
        ).setForegroundColor(
            color = ContextCompat.getColor(context, ValueIds.colorDefault)
        )
        // ArrivalAt uses size 20 and the bold font in both languages.
        EstimationStatus.ArrivalAt -> SpannableString(statusText)
            .apply {
                setForegroundColor(ContextCompat.getColor(context, ValueIds.colorDefault))
                setAbsoluteSize(20)
                setFontSpan(context, FontIds.bold)
            }
        else -> if (isAlternate) {
            // Gives the same colour, size and font as sizedText, reached through
            // applyDefaultColor, which builds the same default-coloured SpannableString as
            // applyColor.
            applyDefaultColor(context, statusText)
                .setAbsoluteSize(16)
                .setFontSpan(
                    context = context,
                    fontRes = FontIds.bold
                )
        } else {
            applyDefaultColor(context, statusText)
                .setAbsoluteSize(14)
                .setFontSpan(
                    context = context,
                    fontRes = FontIds.regular
                )
        }
    }
}

/**
 * Returns plain strings only. Several statuses take localized templates from string resources
 * rather than the hardcoded labels, and NoNetwork, Loading and Stopping yield an empty
 * description.
 */
fun EstimationChangePayload.statusDescription(context: Context, isAlternate: Boolean): CharSequence {
    return when (status) {
        EstimationStatus.NoNetwork, EstimationStatus.Loading, EstimationStatus.Stopping -> ""
        EstimationStatus.ClientTimeout, EstimationStatus.ServerTimeout,
        EstimationStatus.NoData, EstimationStatus.Skip,
        EstimationStatus.NotExisted -> styledText(context, isAlternate).toString()
        EstimationStatus.Arrived -> {
            if (isAlternate) context.getString(ResourceIds.arrivedAlternate) else context.getString(
                ResourceIds.arrived
            )
        }
        EstimationStatus.Arriving, EstimationStatus.OnTheWay -> {
            // Minutes are truncated the same way as in the visible text, so 90 seconds is
            // described as 1 minute.
            val minutes = remainingSeconds / 60
            val stringResId = if (isAlternate) {
                context.getString(ResourceIds.minutesLeftAlternate, minutes)
            } else {
                context.getString(ResourceIds.minutesLeft, minutes)
            }
            String.format(stringResId, minutes)
        }
        EstimationStatus.ArrivalAt, EstimationStatus.UpdateData,
        EstimationStatus.Unknown -> {
            // A zero or positive remainingSeconds leaves message unchanged; only a negative value
            // leads to the clock-time parse.
            if (remainingSeconds < 0) {
                // "H:mm" arrival time: minutes until then, rolling over to the next day if already past
                if (message.matches("^\\d+:\\d+\$".toRegex())) {
                    val parts = message.split(":")
                    val hour = parts[0].toInt()
                    val minute = parts[1].toInt()
                    // Each Calendar reads the current time; target keeps today's date and its own
                    // seconds and milliseconds, with only hour and minute replaced. Calendar is
                    // lenient by default, so a value such as hour 25 rolls into the next day.
                    // Example: at 23:50 a message of 0:05 lies before now, so target moves to
                    // tomorrow and the difference is about 15 minutes.
                    val ct = Calendar.getInstance()
                    val target = Calendar.getInstance()
                    target[Calendar.HOUR_OF_DAY] = hour
                    target[Calendar.MINUTE] = minute
                    if (ct.after(target)) {
                        target.add(Calendar.DAY_OF_MONTH, 1)
                    }
                    val diff = target.timeInMillis - ct.timeInMillis
                    // Milliseconds are truncated to whole seconds and then to whole minutes, so
                    // 899999 ms gives 899 s and then 14 minutes.
                    val mins = (diff / 1000).toInt() / 60
                    if (isAlternate) {
                        context.getString(ResourceIds.minutesUntilAlternate, mins)
                    } else {
                        context.getString(ResourceIds.minutesUntil, mins)
                    }
                } else {
                    message
                }
            } else {
                message
            }
        }
        // ServOver and Depart show message in Chinese, as getStatusText does, but take the English
        // text from a string resource rather than a hardcoded label.
        EstimationStatus.ServOver -> {
            if (isAlternate) {
                message
            } else {
                context.getString(ResourceIds.servOver)
            }
        }
        EstimationStatus.Depart -> {
            if (isAlternate) {
                message
            } else {
                context.getString(ResourceIds.depart)
            }
        }
    }
}

@DrawableRes
fun EstimationChangePayload.iconResource(): Int {
    // There is no else branch. Only Arrived, Arriving, OnTheWay and ArrivalAt get their own icon,
    // and every other status gets the default.
    return when (status) {
        EstimationStatus.NoNetwork, EstimationStatus.Loading, EstimationStatus.Stopping,
        EstimationStatus.ClientTimeout, EstimationStatus.ServerTimeout, EstimationStatus.NoData -> DrawableIds.iconDefault
        EstimationStatus.Arrived -> DrawableIds.iconArrived
        EstimationStatus.Arriving -> DrawableIds.iconArriving
        EstimationStatus.OnTheWay -> DrawableIds.iconOnTheWay
        EstimationStatus.ArrivalAt -> DrawableIds.iconArrivalAt
        EstimationStatus.Skip -> DrawableIds.iconDefault
        EstimationStatus.NotExisted -> DrawableIds.iconDefault
        EstimationStatus.ServOver -> DrawableIds.iconDefault
        EstimationStatus.Depart -> DrawableIds.iconDefault
        EstimationStatus.UpdateData -> DrawableIds.iconDefault
        EstimationStatus.Unknown -> DrawableIds.iconDefault
    }
}

/**
 * Used by NoNetwork and by the loading, timeout and no-data group: default colour, then size 16
 * with the bold font in Chinese, or 14 with the regular font otherwise.
 */
private fun sizedText(stringResId: String, isAlternate: Boolean, context: Context): Spannable {
    return if (isAlternate) {
        applyColor(context, stringResId)
            .setAbsoluteSize(16)
            .setFontSpan(context, FontIds.bold)
    } else {
        applyColor(context, stringResId)
            .setAbsoluteSize(14)
            .setFontSpan(context, FontIds.regular)
    }
}

private fun applyDefaultColor(context: Context, statusText: String): Spannable {
    return SpannableString(statusText)
        .setForegroundColor(ContextCompat.getColor(context, ValueIds.colorDefault))
}

private fun applyColor(context: Context, stringResId: String): Spannable {
    // Has the same body as applyDefaultColor: the text wrapped in a SpannableString carrying the
    // default colour.
    return SpannableString(stringResId)
        .setForegroundColor(ContextCompat.getColor(context, ValueIds.colorDefault))
}

private fun minutesText(seconds: Int, isAlternate: Boolean, context: Context): Spannable {
    // Truncates minutes as textWithMinutes does; Chinese uses the 分 unit at size 16 and English
    // uses mins at size 14.
    val minutes = seconds / 60
    return if (isAlternate) {
        minutesSpan(minutes, "分", 16, context)
    } else {
        minutesSpan(minutes, "mins", 14, context)
    }
}

private fun minutesSpan(minutes: Int, stringResId: String, size: Int, context: Context): Spannable {
    // Span ranges are character offsets into the number, a space and the unit. For 12 with mins,
    // the text has length 7: the number covers offsets 0 to 2 at size 24, and the unit covers the
    // last four characters, 3 to 7, with its own size and the medium font.
    val text = SpannableString("$minutes $stringResId")
    return text
        .setAbsoluteSize(24, 0, minutes.toString().length).setFontSpan(context, FontIds.bold)
        .setAbsoluteSize(size, text.length - stringResId.length, text.length)
        .setFontSpan(context, FontIds.medium, text.length - stringResId.length, text.length)
}

fun formatDuration(context: Context, millis: Long): String {
    // Seconds are truncated from milliseconds, and 60 or more is shown as whole minutes. So 119999
    // ms gives 119 s and then 1 minute, 59999 ms stays at 59 seconds, and negative input takes the
    // seconds branch.
    val seconds = (millis / 1000).toInt()
    return if (seconds >= 60) {
        val minutes = seconds / 60
        context.resources.getString(ResourceIds.durationMinutes, minutes)
    } else {
        context.resources.getString(ResourceIds.durationSeconds, seconds)
    }
}

private fun getStatusText(status: EstimationStatus, isZhTW: Boolean, message: String): String {
    // Only statuses with a fixed label are translated here. NoNetwork and the arrival statuses
    // return message, and Skip, ServOver and Depart use message only in Chinese. Both timeouts
    // share the English Timeout label, and NoData and NotExisted share their labels in both
    // languages.
    return when (status) {
        EstimationStatus.NoNetwork -> message
        EstimationStatus.Loading -> if (isZhTW) "讀取中" else "Wait"
        EstimationStatus.Stopping -> if (isZhTW) "已停止" else "Stop"
        EstimationStatus.ClientTimeout -> if (isZhTW) "前端逾時" else "Timeout"
        EstimationStatus.ServerTimeout -> if (isZhTW) "後端逾時" else "Timeout"
        EstimationStatus.NoData -> if (isZhTW) "資料異動" else "No Data"
        EstimationStatus.Skip -> if (isZhTW) message else "Skip"
        EstimationStatus.NotExisted -> if (isZhTW) "資料異動" else "No Data"
        EstimationStatus.ServOver -> if (isZhTW) message else "Serv Over"
        EstimationStatus.Depart -> if (isZhTW) message else "Depart"
        EstimationStatus.Arrived -> message
        EstimationStatus.Arriving -> message
        EstimationStatus.OnTheWay -> message
        EstimationStatus.ArrivalAt -> message
        EstimationStatus.UpdateData -> message
        EstimationStatus.Unknown -> message
    }
}
