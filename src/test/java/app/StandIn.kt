package app

import android.content.Context
import app.notifications.BusDatabase
import app.transit.Stop
import stubs.server.BusServer
import java.net.URL
import java.time.Clock
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.zip.InflaterInputStream

/** The bus data stand-in as tests read it: its stops (in the bundled database made from its data set), estimates and clock. */
object StandIn {

    private val taipei = ZoneId.of("Asia/Taipei")

    fun stop(context: Context, routeKey: Int, pathId: Int, index: Int): Stop =
        BusDatabase.openBusDatabaseCopy(context).use { BusDatabase.findPathStops(it, routeKey, pathId)[index] }

    /** The estimate of a stop as the stand-in sends it: seconds to the bus, or a message. */
    fun estimate(routeKey: Int, stopId: Int): Pair<Int, String> {
        val xml = InflaterInputStream(URL(TestEnvironment.startServer() + "api/route/$routeKey").openStream())
            .reader().readText()
        val e = Regex("<e id=\"$stopId\" sec=\"(-?\\d+)\" msg=\"([^\"]*)\"").find(xml)!!
        return e.groupValues[1].toInt() to e.groupValues[2]
    }

    /** Today at that hour, Taipei time (the data set's). */
    fun today(hour: Int): LocalDateTime = LocalDateTime.now(taipei).withHour(hour).withMinute(0).withSecond(0).withNano(0)

    fun setClock(time: LocalDateTime?) {
        BusServer.clock = time?.let { Clock.fixed(it.atZone(taipei).toInstant(), taipei) } ?: Clock.systemUTC()
    }
}
