package app.transit

/**
 * State of one stop's arrival estimate. The text, colour and icon of each status are chosen in
 * estimation/EstimationExtensionsKt.
 */
enum class EstimationStatus {
    NoNetwork,
    Loading,
    Stopping,
    ClientTimeout,
    ServerTimeout,
    NoData,
    Skip,
    NotExisted,
    ServOver,
    Depart,
    Arrived,
    Arriving,
    OnTheWay,
    ArrivalAt,
    UpdateData,
    Unknown
}
