/*
 * Turns each timetable element into a TimeTableEntry and appends it to a list kept in document
 * order. Both times are parsed with a single timestamp format, created on first use and reused for
 * every element.
 */
package app.parser2

import app.extensions.getStringAttribute
import com.quatador.mobile.client.android.abu.bus.railway.TrainHelper
import railway.TimeTableEntry
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Response xml.
 *
 * ```xml
 * <?xml version="1.0" encoding="UTF-8"?>
 * <root>
 *   <timetable
 *      providerId="撫遠街調車場"
 *      trainId="台鐵-66"
 *      arrTime="2002-07-10T16:23:00+08:00"
 *      depTime="2002-07-10T16:23:00+08:00"
 *      delayMessage="誤點5分鐘"
 *      route="TRA"
 *      code="66"
 *      type="調車時刻表"
 *      description="單日有效"
 *      remark="原撫遠街調車轉轍架"
 *      direction="北行"
 *   />
 *   ...
 * </root>
 * ```
 */
class TimetableHandler : DefaultHandler() {

    /**
     * Returns a copy. The backing list is never cleared, so parsing a second document with the
     * same handler appends to the first document's entries.
     */
    val timetables: List<TimeTableEntry>
        get() = _timetables.toList()
    private val _timetables: MutableList<TimeTableEntry> = ArrayList()

    /**
     * Built lazily, so the format is created only when a timetable element is actually read, and
     * then shared by all later elements in this handler.
     */
    private val dateFormat by lazy { TrainHelper.createTimestampFormat() }

    override fun startElement(
        uri: String?,
        localName: String?,
        qName: String?,
        attributes: Attributes?
    ) {
        if (qName == "timetable") {
//           <timetable
//              providerId="撫遠街調車場"
//              trainId="台鐵-66"
//              arrTime="2002-07-10T16:23:00+08:00"
//              depTime="2002-07-10T16:23:00+08:00"
//              delayMessage="誤點5分鐘"
//              route="TRA"
//              code="66"
//              type="調車時刻表"
//              description="單日有效"
//              remark="原撫遠街調車轉轍架"
//              direction="北行"
//           />
            val timetable = TimeTableEntry(
                trainId = getStringAttribute(attributes, "trainId", ""),
                providerId = getStringAttribute(attributes, "providerId", ""),
                type = getStringAttribute(attributes, "type", ""),
                code = getStringAttribute(attributes, "code", ""),
                route = getStringAttribute(attributes, "route", ""),
                direction = getStringAttribute(attributes, "direction", ""),
                description = getStringAttribute(attributes, "description", ""),
                remark = getStringAttribute(attributes, "remark", ""),
                arrivalTime = TrainHelper.parseTimestamp(dateFormat, getStringAttribute(attributes, "arrTime", "")).time,
                departureTime = TrainHelper.parseTimestamp(dateFormat, getStringAttribute(attributes, "depTime", "")).time,
                delayMessage = getStringAttribute(attributes, "delayMessage", "")
            )
            // Arrival and departure store the time property of the parsed timestamps; when arrTime
            // or depTime is absent, an empty string is passed to the parser.
            _timetables.add(timetable)
        }
    }
}
