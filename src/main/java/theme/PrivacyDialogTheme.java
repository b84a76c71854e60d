/*
 * Keeps the privacy dialog's style resource id in a public static field.
 */
package theme;

import com.quatador.mobile.client.android.abu.bus.R;

public final class PrivacyDialogTheme {
    public static int theme = R.style.PrivacyDialogTheme;
}
