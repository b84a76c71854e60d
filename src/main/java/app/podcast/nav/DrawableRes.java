/*
 * Exposes the podcast thumbnail placeholder drawable id as a reassignable static field.
 */
package app.podcast.nav;

import app.R;

public final class DrawableRes {
    public static int thumbnailPlaceholder = R.drawable.podcast_image_placeholder;
}
