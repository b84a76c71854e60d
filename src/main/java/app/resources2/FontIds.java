/*
 * Holds the bold, medium and regular app font ids as reassignable static fields.
 */
package app.resources2;

import app.R;

public final class FontIds {
    public static int bold = R.font.app_font_bold;
    public static int medium = R.font.app_font_medium;
    public static int regular = R.font.app_font_regular;
}
