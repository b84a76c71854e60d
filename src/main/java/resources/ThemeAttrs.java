/*
 * Exposes the theme name attribute's resource id as a static field.
 */
package resources;

public final class ThemeAttrs {
    public static int themeAttr = R.attr.themeName;
}
