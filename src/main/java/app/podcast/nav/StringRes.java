/*
 * Maps the time-unit formats and the relative-day labels of the podcast screens to R.string ids,
 * each field named exactly after its resource.
 */
package app.podcast.nav;

import app.R;

public final class StringRes {
    public static int hours_format_unit = R.string.hours_format_unit;
    public static int minutes_format_unit = R.string.minutes_format_unit;
    public static int played_now = R.string.played_now;
    public static int played_time_format_unit = R.string.played_time_format_unit;
    public static int seconds_format_unit = R.string.seconds_format_unit;
    public static int today = R.string.today;
    public static int yesterday = R.string.yesterday;
}
