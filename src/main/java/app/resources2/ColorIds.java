/*
 * Holds the toast colour ids in dark and light pairs, plus the privacy settings status bar colour,
 * as reassignable static fields.
 */
package app.resources2;

import app.R;

public final class ColorIds {
    public static int accentDark = R.color.toast_accent_dark;
    public static int accentLight = R.color.toast_accent_light;
    public static int actionTextDark = R.color.toast_action_text_dark;
    public static int actionTextLight = R.color.toast_action_text_light;
    public static int messageTextDark = R.color.toast_message_text_dark;
    public static int messageTextLight = R.color.toast_message_text_light;
    public static int statusBarColor = R.color.privacy_settings_status_bar;
}
