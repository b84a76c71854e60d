package state

/**
 * One field of the tracker dialog: its text and whether it passes the field's limits.
 */
data class TrackerEntry(val text: String, val isValid: Boolean)
