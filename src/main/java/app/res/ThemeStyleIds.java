/*
 * Holds style and theme ids from R.style in reassignable static fields, among them the normal,
 * large and huge font themes.
 */
package app.res;

/**
 * Styles and themes, set from R.style.
 */
public final class ThemeStyleIds
{
	public static int hugeFontTheme = R.style.hugeFontTheme;
	public static int iconTextAppearance = R.style.iconTextAppearance;
	public static int largeFontTheme = R.style.largeFontTheme;
	public static int normalFontTheme = R.style.normalFontTheme;
	public static int podcast_theme_dark = R.style.podcast_theme_dark;
}
