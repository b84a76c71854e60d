/*
 * Holds the toast action padding dimension id as a reassignable static field.
 */
package app.resources2;

import app.R;

public final class DimenIds {
    public static int actionPadding = R.dimen.toast_action_padding;
}
