package app.podcast.nav;

import app.R;

/**
 * The cover placeholders share one drawable; the status icons reuse the play and pause icons.
 */
public final class DrawableRes2 {
    public static int episodeActiveIcon = R.drawable.podcast_pause_icon;
    public static int episodeIdleIcon = R.drawable.podcast_play_icon;
    public static int episodePlaceholder = R.drawable.podcast_image_placeholder;
    public static int imagePlaceholder = R.drawable.podcast_image_placeholder;
    public static int pauseIcon = R.drawable.podcast_pause_icon;
    public static int placeholder = R.drawable.podcast_image_placeholder;
    public static int playIcon = R.drawable.podcast_play_icon;
}
