/*
 * Turns region elements and their nested line elements into TripRegion objects. When a region
 * opens, its id and name are held in fields and a fresh line list is started. Each line element
 * adds a TripLine to that list. The closing region tag packages the three into a TripRegion and
 * resets them to null. startDocument must run before regions is read.
 */
package app.parser2

import app.extensions.getIntAttribute
import app.extensions.getStringAttribute
import app.transit.TripLine
import app.transit.TripRegion
import app.util.ListUtils
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * ```xml
 * <?xml version="1.0" encoding="utf-8"?>
 * <systemcode>
 *     <region id="北北基" nm="北北基地區">
 *         <line id="TR-N" key="514" nm="台鐵北部" desc="台鐵北部區間車（不含雙鐵系統、普悠瑪列車）" ct="臺北市,新北市,基隆市,新竹市" rkey="514" ticket="https://www.railway.gov.tw" time="https://www.railway.gov.tw" web="https://www.railway.gov.tw"/>
 *         ...
 *         <line id="TR-N02" key="00" nm="樟樹湖－觀晴園" desc="此路線為飛航管制任務用途之非營利性交通車，沿途經過南竿機場，讓旅客可以不必付費往返南竿芹壁和觀晴園" ct="臺北市,新北市" rkey="00" ticket="#" time="http://t.feima.gov.tw/e7bus/ca_master.asp?TYPE=G&amp;R_ID=01" web="http://t.feima.gov.tw/e7bus/"/>
 *     </region>
 * </systemcode>
 * ```
 */
class RegionHandler : DefaultHandler() {

    private lateinit var _regions: MutableList<TripRegion>

    val regions: List<TripRegion>
        get() = _regions.toList()

    /**
     * Set at each opening region tag and cleared to null when it closes; an id or name that is
     * absent falls back to an empty string.
     */
    private var regionId: String? = null
    private var regionName: String? = null

    /**
     * Null outside a region, so the safe call ignores a line element that appears before any
     * region or after one has closed.
     */
    private var lines: MutableList<TripLine>? = null

    override fun startDocument() {
        _regions = ArrayList()
    }

    override fun startElement(
        uri: String?,
        localName: String?,
        qName: String?,
        attributes: Attributes?
    ) {
        // A line's ct attribute is split on commas, so "臺北市,新北市" gives two city entries; missing
        // text attributes become empty strings and a missing route key becomes -1.
        when (qName) {
            "region" -> {
//                    <region id="北北基" nm="北北基地區">
                regionId = getStringAttribute(attributes, "id", "")
                regionName = getStringAttribute(attributes, "nm", "")
                lines = ArrayList()
            }
            "line" -> {
//                    <line id="TR-N" key="514" nm="台鐵北部" desc="台鐵北部區間車（不含雙鐵系統、普悠瑪列車）" ct="臺北市,新北市,基隆市,新竹市" rkey="514" ticket="https://www.railway.gov.tw" time="https://www.railway.gov.tw" web="https://www.railway.gov.tw"/>
                lines?.add(
                    TripLine(
                        id = getStringAttribute(attributes, "id", ""),
                        name = getStringAttribute(attributes, "nm", ""),
                        description = getStringAttribute(attributes, "desc", ""),
                        cities = ListUtils.copyList(getStringAttribute(attributes, "ct", "").split(",")),
                        routeKey = getIntAttribute(attributes, "rk", -1),
                        ticketUrl = getStringAttribute(attributes, "ticket", ""),
                        timeUrl = getStringAttribute(attributes, "time", ""),
                        webUrl = getStringAttribute(attributes, "web", "")
                    )
                )
            }
        }
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        // A region that closes with no lines still produces a TripRegion, built from an empty
        // list.
        if (qName == "region") {
//            </region>
            _regions.add(
                TripRegion(
                    id = regionId ?: "",
                    name = regionName ?: "",
                    lines = ListUtils.copyList(lines ?: emptyList())
                )
            )
            // Resetting here means a later line outside any region cannot be attached to the
            // region that just closed.
            regionId = null
            regionName = null
            lines = null
        }
    }
}
