package app.extensions

import java.text.DecimalFormat

/**
 * Format a nullable int as a string with grouping, or "-" when null.
 */
fun Int?.formatGroupedOrDash(): String {
    // Grouping by three uses the default locale, so 1234567 becomes "1,234,567" in US English.
    val formatter = DecimalFormat("#")
    formatter.isGroupingUsed = true
    formatter.groupingSize = 3

    return this?.let { formatter.format(it) } ?: "-"
}
