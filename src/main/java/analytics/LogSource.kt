package analytics

/**
 * The page an app event comes from. Its name is sent as the event's source.
 *
 * The pages' own space ids are not in the tree: 0 leaves the event on the app's space id.
 */
enum class LogSource(val spaceId: Long) {
    APILog(0L),
    BannerADs(0L),
    BikeSharing(0L),
    BreakingNews(0L),
    Home(0L),
    MRTRoute(0L),
    MRTStationInfo(0L),
    MyStops(0L),
    NativeADs(0L),
    NearbyStops(0L),
    NearbyStopsPlanningMapView(0L),
    PodcastDiscover(0L),
    PodcastEpisodePage(0L),
    PodcastMiniPlayer(0L),
    PodcastMyFollowPage(0L),
    PodcastSearchAssistPage(0L),
    PodcastSearchResultPage(0L),
    PodcastSinglePage(0L),
    RoutePlanning(0L),
    RoutePlanningMap(0L),
    RouteSearch(0L),
    Settings(0L),
    SmartRating(0L),
    VehicleTracking(0L),
}
