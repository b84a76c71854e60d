/*
 * Maps podcast colour names to R.color ids in static int fields that are not final and so can be
 * reassigned.
 */
package app.podcast.nav;

import app.R;

public final class ColorRes2 {
    public static int activeProgressTint = R.color.podcast_active_progress_tint;
    public static int confirmDialogTitleText = R.color.podcast_confirm_dialog_title_text;
    public static int linkColor = R.color.podcast_link_color;
}
