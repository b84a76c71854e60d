package app.transit

/**
 * A metro station of a city's station file ({city}_metros.xml), filled by StationIndexParser.
 * datas holds the fares and times from this station to the others.
 */
class StationRecord {
    var sid: String = ""
    var nameZh: String = ""
    var nameEn: String = ""
    var lon: Double = 0.0
    var lat: Double = 0.0
    var datas: String = ""
    var disableInfoPage: Boolean = false

    /** A station without an info page shows greyed out and opens no sheet. */
    val isInactive: Boolean
        get() = disableInfoPage
}
