/*
 * Holds the podcast confirm dialog's theme id as a reassignable static field.
 */
package app.podcast.nav;

import app.R;

public final class StyleRes2 {
    public static int confirmDialogTheme = R.style.PodcastConfirmDialogTheme;
}
