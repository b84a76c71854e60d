/*
 * Reads a single train and its ordered stops. An opening train element clears the schedule buffer
 * and builds a TrainInfo from its attributes. Each schedule element parses its arrival and
 * departure times into a ScheduleStop and appends it to the buffer. The closing train element
 * replaces trainInfo with a copy holding the buffer's contents. If several train elements appear,
 * trainInfo ends up describing the last one.
 */
package app.parser2

import app.extensions.getStringAttribute
import com.quatador.mobile.client.android.abu.bus.railway.TrainHelper
import railway.TrainInfo
import railway.ScheduleStop
import app.util.ListUtils
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/**
 * Response xml.
 * ```xml
 * <?xml version="1.0" encoding="UTF-8"?>
 * <root>
 *     <train
 *         trainId="台鐵-66"
 *         providerId="撫遠街調車場"
 *         type="調車時刻表"
 *         code="66"
 *         line="TRA"
 *         direction="&#26371;&#21271;"
 *         description="單日有效"
 *         remark="原撫遠街調車轉轍架"
 *         begTime="2002-07-10T15:30:00+08:00"
 *         endTime="2002-07-10T17:35:00+08:00"
 *         properties="bikeLoadCar:000,disabledCar:000,noSmoking:111,carType:10,busiCar:100"
 *         >
 *         <schedule arrTime="2002-07-10T15:30:00+08:00" depTime="2002-07-10T15:30:00+08:00" stationId="1009" stationName="&#33186;&#12289;&#32931;" />
 *         <schedule arrTime="2002-07-10T15:36:00+08:00" depTime="2002-07-10T15:36:00+08:00" stationId="1041" stationName="&#33186;&#12289;&#21271;&#26032;" />
 *         <schedule arrTime="2002-07-10T15:38:00+08:00" depTime="2002-07-10T15:38:00+08:00" stationId="1043" stationName="&#33186;&#12289;&#27877;&#27833;" />
 *     </train>
 * </root>
 * ```
 */
class TrainInfoHandler : DefaultHandler() {

    /**
     * Set only by a train element; reading it when no train was parsed throws
     * UninitializedPropertyAccessException.
     */
    lateinit var trainInfo: TrainInfo
        private set

    /**
     * One lazily created format serves the train's start and end times and the times of every
     * schedule stop.
     */
    private val dateFormat by lazy { TrainHelper.createTimestampFormat() }
    /**
     * Shared across trains and emptied at each opening train, so any schedule element read before
     * a train is discarded.
     */
    private val schedules: MutableList<ScheduleStop> = ArrayList()

    override fun startElement(
        uri: String?,
        localName: String?,
        qName: String?,
        attributes: Attributes?
    ) {
        when (qName) {
            "train" -> {
                //            <train
                //              trainId="台鐵-66"
                //              providerId="撫遠街調車場"
                //              type="調車時刻表"
                //              code="66"
                //              line="TRA"
                //              direction="&#26371;&#21271;"
                //              description="單日有效"
                //              remark="原撫遠街調車轉轍架"
                //              begTime="2002-07-10T15:30:00+08:00"
                //              endTime="2002-07-10T17:35:00+08:00"
                //              properties="bikeLoadCar:000,disabledCar:000,noSmoking:111,carType:10,busiCar:100"
                //              >
                schedules.clear()
                // startTime and endTime keep the parsed timestamp values themselves, while the
                // schedule stops below store only their time property; schedules are attached only
                // when the train closes.
                trainInfo = TrainInfo(
                    id = getStringAttribute(attributes, "trainId", ""),
                    providerId = getStringAttribute(attributes, "providerId", ""),
                    code = getStringAttribute(attributes, "code", ""),
                    line = getStringAttribute(attributes, "line", ""),
                    type = getStringAttribute(attributes, "type", ""),
                    direction = getStringAttribute(attributes, "direction", ""),
                    startTime = TrainHelper.parseTimestamp(dateFormat, getStringAttribute(attributes, "begTime", "")),
                    endTime = TrainHelper.parseTimestamp(dateFormat, getStringAttribute(attributes, "endTime", "")),
                    description = getStringAttribute(attributes, "description", ""),
                    remark = getStringAttribute(attributes, "remark", ""),
                    properties = getStringAttribute(attributes, "properties", "")
                )
            }
            "schedule" -> {
                //  <schedule
                //    arrTime="2002-07-10T15:30:00+08:00"
                //    depTime="2002-07-10T15:30:00+08:00"
                //    stationId="1009"
                //    stationName="&#33186;&#12289;&#32931;" />
                val stop = ScheduleStop(
                    stationId = getStringAttribute(attributes, "stationId", ""),
                    stationName = getStringAttribute(attributes, "stationName", ""),
                    arrivalTime = TrainHelper.parseTimestamp(dateFormat, getStringAttribute(attributes, "arrTime", "")).time,
                    departureTime = TrainHelper.parseTimestamp(dateFormat, getStringAttribute(attributes, "depTime", "")).time
                )
                // Stops keep document order; in the sample that is stations 1009, 1041 and 1043,
                // and that order passes unchanged to the stored list.
                schedules.add(stop)
            }
        }
    }

    @Throws(SAXException::class)
    override fun endElement(uri: String?, localName: String?, qName: String?) {
        // DefaultHandler's own endElement does nothing, so the train-specific handling below is
        // all that happens.
        super.endElement(uri, localName, qName)
        // The buffer goes through ListUtils.copyList before it is stored, because the same buffer
        // is cleared when another train element opens.
        if (qName == "train") {
//            </train>
            trainInfo = trainInfo.copy(
                schedules = ListUtils.copyList(schedules)
            )
        }
    }
}
