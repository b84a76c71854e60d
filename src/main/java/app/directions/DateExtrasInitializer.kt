package app.directions

import analytics.ExtrasBuilder
import analytics.LogKey

/** Puts the picker action under [LogKey.DATE] in a tracking event's extras. */
internal class DateExtrasInitializer(private val s: String) : (ExtrasBuilder) -> Unit {
    override fun invoke(extras: ExtrasBuilder) {
        // Date and time events both use this one key.
        extras.put(LogKey.DATE, s)
    }
}
