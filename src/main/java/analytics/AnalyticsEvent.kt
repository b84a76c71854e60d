package analytics

/**
 * The app's screens, sent as screen-view events under [screenName].
 */
enum class AnalyticsEvent(val screenName: String) {
    ArrivalReminderV2("arrival_reminder_v2"),
    Home("home"),
    MRTStationInfo("mrt_station_info"),
    MyStops("my_stops"),
    NearbyStopsPlanningMapView("nearby_stops_planning_map_view"),
    RoutePlanningMap("route_planning_map"),
    SmartRating("smart_rating"),
}
