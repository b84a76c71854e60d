/*
 * Gives the podcast screens named handles for R.id values, one reassignable static int field per
 * name. Most fields carry the name of their id, but aliases let more than one name hold the same
 * id, so in a given layout any of those names finds the same view. A field only chooses which id a
 * lookup uses; it changes nothing in the layout itself.
 */
package app.podcast.nav;

import app.R;

/**
 * View ids (and view-tag keys) of the podcast screens. channelList and playRecordList share the
 * RecyclerView of the horizontalList layout; playRecordImage/Title/Subtitle share the views of the
 * podcast layout, which PlayRecordAdapter inflates as well.
 */
public final class ViewIdRes {
    public static int cardFooter = R.id.cardFooter;
    public static int cardFooterButton = R.id.cardFooterButton;
    public static int cardImage = R.id.cardImage;
    public static int cardSubtitle = R.id.cardSubtitle;
    public static int cardTitle = R.id.cardTitle;
    public static int carouselList = R.id.carouselList;
    public static int channelList = R.id.horizontalList;
    /**
     * episodeDataTag, podcastTag, trackTag and uiModelTag hold R.id values. A key passed to
     * View.setTag(int, Object) must be a resource id like these, otherwise the call throws
     * IllegalArgumentException.
     */
    public static int episodeDataTag = R.id.episodeDataTag;
    public static int episodeDescription = R.id.episodeDescription;
    public static int episodeDuration = R.id.episodeDuration;
    public static int episodeImage = R.id.episodeImage;
    public static int episodeInfo = R.id.episodeInfo;
    public static int episodeLoader = R.id.episodeLoader;
    public static int episodePlayArea = R.id.episodePlayArea;
    public static int episodeProgress = R.id.episodeProgress;
    public static int episodeStatusIcon = R.id.episodeStatusIcon;
    public static int episodeSubtitle = R.id.episodeSubtitle;
    public static int episodeTitle = R.id.episodeTitle;
    /**
     * firstCard/secondCard and firstMenuItem/secondMenuItem are distinct ids, so the two cards and
     * the two menu items are each found separately by id.
     */
    public static int firstCard = R.id.firstCard;
    public static int firstMenuItem = R.id.firstMenuItem;
    public static int fragmentContainer = R.id.fragmentContainer;
    public static int gridChannelList = R.id.gridChannelList;
    /**
     * image, subtitle and title are short generic ids. findViewById returns the first matching
     * view under the view it is called on, so a lookup with them has to start from the right item
     * view.
     */
    public static int image = R.id.image;
    public static int linkTextView = R.id.linkTextView;
    public static int loader = R.id.loader;
    public static int menuButton = R.id.menuButton;
    public static int playButton = R.id.playButton;
    public static int playRecordImage = R.id.podcastThumbnail;
    public static int playRecordList = R.id.horizontalList;
    public static int playRecordSubtitle = R.id.podcastSubtitle;
    public static int playRecordTitle = R.id.podcastTitle;
    public static int podcastItemDescription = R.id.podcastItemDescription;
    public static int podcastItemThumbnail = R.id.podcastItemThumbnail;
    public static int podcastItemTitle = R.id.podcastItemTitle;
    public static int podcastSubtitle = R.id.podcastSubtitle;
    public static int podcastTag = R.id.podcastTag;
    public static int podcastThumbnail = R.id.podcastThumbnail;
    public static int podcastTitle = R.id.podcastTitle;
    /**
     * progressBar and progressSeekBar are different ids, so a lookup by one never returns the
     * other's view.
     */
    public static int progressBar = R.id.progressBar;
    public static int progressSeekBar = R.id.progressSeekBar;
    public static int searchBar = R.id.searchBar;
    public static int secondCard = R.id.secondCard;
    public static int secondMenuItem = R.id.secondMenuItem;
    public static int sectionSubtitle = R.id.sectionSubtitle;
    public static int sectionTitle = R.id.sectionTitle;
    public static int skipBackButton = R.id.skipBackButton;
    public static int skipForwardButton = R.id.skipForwardButton;
    public static int speedSpinner = R.id.speedSpinner;
    public static int subtitle = R.id.subtitle;
    /**
     * subtitleText and titleText are ids separate from subtitle and title, so each pair names
     * different views.
     */
    public static int subtitleText = R.id.subtitleText;
    public static int title = R.id.title;
    public static int titleText = R.id.titleText;
    public static int toolbar = R.id.toolbar;
    public static int trackDescription = R.id.trackDescription;
    public static int trackDetail = R.id.trackDetail;
    public static int trackImage = R.id.trackImage;
    public static int trackSubtitle = R.id.trackSubtitle;
    public static int trackTag = R.id.trackTag;
    public static int trackTitle = R.id.trackTitle;
    public static int uiModelTag = R.id.uiModelTag;
}
