package app.transit

/**
 * One <station> of a station index as StationIndexParser reads it: id, Chinese and English names,
 * position, its data string and whether its info page is turned off.
 */
class StationRecord {
    var sid: String = ""
    var nameZh: String = ""
    var nameEn: String = ""
    var lon: Double = 0.0
    var lat: Double = 0.0
    var datas: String = ""
    var disableInfoPage: Boolean = false
}
