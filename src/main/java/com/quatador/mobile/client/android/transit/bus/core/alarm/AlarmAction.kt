/*
 * Maps a stored action name to an AlarmAction and returns Unknown for null or for any string that
 * is not an exact, case-sensitive constant name.
 */
package com.quatador.mobile.client.android.transit.bus.core.alarm

enum class AlarmAction {
    Create,
    Cancel,
    Update,
    Speech,
    CancelRemind,
    Unknown;

    companion object {
        fun fromString(str: String?): AlarmAction {
            str ?: return Unknown
            return try {
                AlarmAction.valueOf(str)
            } catch (e: IllegalArgumentException) {
                Unknown
            }
        }
    }
}
