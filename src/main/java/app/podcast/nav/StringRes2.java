/*
 * Maps podcast string names to R.string ids in reassignable static fields. Every resource here
 * starts with podcast_, and most field names are the rest of the resource name.
 */
package app.podcast.nav;

import app.R;

public final class StringRes2 {
    public static int activeEpisodeLabel = R.string.podcast_active_episode_label;
    /**
     * browserPageTitle/browserPageUrl and browserTitle/browserUrl are two separate pairs of
     * resources, not aliases of each other.
     */
    public static int browserPageTitle = R.string.podcast_browser_page_title;
    public static int browserPageUrl = R.string.podcast_browser_page_url;
    public static int browserTitle = R.string.podcast_browser_title;
    public static int browserUrl = R.string.podcast_browser_url;
    public static int confirmDialogNegative = R.string.podcast_confirm_dialog_negative;
    public static int confirmDialogPositive = R.string.podcast_confirm_dialog_positive;
    public static int confirmDialogTitle = R.string.podcast_confirm_dialog_title;
    /**
     * countFormat reads podcast_search_count_format, and its name leaves out the search part of
     * the resource.
     */
    public static int countFormat = R.string.podcast_search_count_format;
    public static int linkText = R.string.podcast_link_text;
    public static int searchHint = R.string.podcast_search_hint;
    public static int speedFormat = R.string.podcast_speed_format;
}
