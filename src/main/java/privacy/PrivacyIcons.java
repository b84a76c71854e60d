/*
 * Holds the privacy choices icon's drawable resource id in a static, mutable field.
 */
package privacy;

public final class PrivacyIcons {
    public static int choicesIcon = R.drawable.privacy_choices_icon;
}
