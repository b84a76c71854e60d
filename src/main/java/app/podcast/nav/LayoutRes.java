/*
 * Maps podcast list layout names to R.layout ids in static int fields that are not final. Each
 * field takes its id when the class loads and can be reassigned later. Most fields are named after
 * their layout, but several are not: CARD, COUNT, dualCard and podcast all point at layouts with
 * other names.
 */
package app.podcast.nav;

import app.R;

/**
 * Layouts of the podcast lists. titleSubtitle shares section_header_item with PodcastAdapter;
 * episode, podcastItem and browserLinkItem are the layouts PodcastAdapter inflates too.
 */
public final class LayoutRes {
    /**
     * CARD and COUNT are upper-case, unlike the other fields, but they hold layout ids the same
     * way.
     */
    public static int CARD = R.layout.podcast_search_card;
    public static int COUNT = R.layout.podcast_search_count;
    public static int browserLinkItem = R.layout.browser_link_item;
    public static int dualCard = R.layout.dual_card;
    public static int episode = R.layout.episode_item;
    public static int gridChannel = R.layout.grid_channel;
    public static int horizontalList = R.layout.horizontal_list;
    public static int openBrowser = R.layout.open_browser;
    public static int playerItem = R.layout.player_item;
    /**
     * podcast points at podcast_channel_item and podcastItem at podcast_item, so they are two
     * different layouts.
     */
    public static int podcast = R.layout.podcast_channel_item;
    public static int podcastItem = R.layout.podcast_item;
    public static int snapCarousel = R.layout.snap_carousel;
    public static int speedSpinnerDropdownItem = R.layout.speed_spinner_dropdown_item;
    public static int speedSpinnerItem = R.layout.speed_spinner_item;
    public static int titleSubtitle = R.layout.section_header_item;
    public static int trackInfoItem = R.layout.track_info_item;
    public static int trackItem = R.layout.track_item;
    public static int trackMenuPopup = R.layout.track_menu_popup;
}
