/*
 * Draws the map on a Canvas. loadFiles fills three collections: station records from the XML, and
 * circle centres by id and coloured polylines from the SVG. onDraw multiplies every SVG coordinate
 * by the display density, then shifts it by a pan offset in pixels. Drags change that offset, taps
 * pick the nearest drawn station within 24 dp, and the setters recompute state and invalidate.
 * Only circles whose id has a station record are drawn, labelled or tappable.
 */
package com.weltevio.bustracker.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.location.Location
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import app.extensions.getDoubleAttributeOr
import app.extensions.getStringAttribute
import app.extensions.parseXml
import app.parser2.StationIndexParser
import app.transit.StationRecord
import com.google.android.gms.maps.model.LatLng
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler
import java.io.File

/**
 * The metro map of a city: the lines (polyline) and stations (circle, id = station id) of its
 * {city}_metros.svg, and the stations of its {city}_metros.xml. It marks the user's nearest
 * station, shows beside each station the fare or time (the display type, a ticket type's code)
 * from the tapped station, else from the user's, and hands a tapped station to its listener.
 */
class MetroView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Station records from the XML, keyed as the parser's stationsById gives them. The circle ids
     * in points are looked up here.
     */
    private val stations = HashMap<String, StationRecord>()
    /**
     * Circle centres in SVG units, keyed by circle id. They are multiplied by density when drawn
     * or hit-tested.
     */
    private val points = HashMap<String, PointF>()
    /**
     * One entry per polyline: its stroke colour as an ARGB int and its vertices in SVG units.
     */
    private val lines = mutableListOf<Pair<Int, List<PointF>>>()
    private var listener: ((StationRecord?) -> Unit)? = null
    private var userStation: StationRecord? = null
    private var selectedStation: StationRecord? = null
    /**
     * Index into a station's comma-separated values in valueTo. 0 picks the first value.
     */
    private var displayType = 0
    private var paused = false
    /**
     * Pan in screen pixels, applied after density scaling. Drags and moveTo change it.
     */
    private val offset = PointF()
    private val density = resources.displayMetrics.density
    /**
     * density is pixels per dp, so this is an 11 dp text size.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11 * density }
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down lets the detector report the scroll and tap events that follow.
        override fun onDown(e: MotionEvent) = true

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // distanceX/Y are the old position minus the new one, so negating them moves the map
            // with the finger.
            offset.offset(-distanceX, -distanceY)
            invalidate()
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            selectAt(e.x, e.y)
            return true
        }
    })

    fun setListener(listener: (StationRecord?) -> Unit) {
        this.listener = listener
    }

    /** Taps and drags are ignored while the screen is paused. */
    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    /** A city whose download held no map files shows an empty map. */
    fun loadFiles(xmlFile: File, svgFile: File) {
        // Both files must exist. Otherwise stations, points and lines are emptied and the map
        // draws blank.
        if (!xmlFile.exists() || !svgFile.exists()) {
            stations.clear()
            points.clear()
            lines.clear()
            invalidate()
            return
        }
        val parser = StationIndexParser()
        // The XML is parsed before anything is cleared, so a parse that throws leaves the previous
        // map in place.
        xmlFile.inputStream().use { parser.parseXml(it) }
        stations.clear()
        stations.putAll(parser.stationsById)
        points.clear()
        lines.clear()
        val svgHandler = object : DefaultHandler() {
            override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
                // Example: <circle id="S1" cx="100" cy="50"/> stores points["S1"] = (100, 50).
                // <polyline stroke="#FF0000" points="10,20 30,40"/> adds a red line through
                // (10,20) and (30,40). A missing id falls back to "" and a missing stroke to
                // black.
                when (qName) {
                    "circle" -> points[getStringAttribute(attributes, "id", "")] = PointF(
                        getDoubleAttributeOr(attributes, "cx", 0.0).toFloat(),
                        getDoubleAttributeOr(attributes, "cy", 0.0).toFloat()
                    )
                    "polyline" -> lines += Color.parseColor(getStringAttribute(attributes, "stroke", "#000000")) to
                        getStringAttribute(attributes, "points", "").trim().split(Regex("\\s+")).map {
                            // Each whitespace-separated token is split at its comma into x and y.
                            val (x, y) = it.split(",")
                            PointF(x.toFloat(), y.toFloat())
                        }
                }
            }
        }
        svgFile.inputStream().use { svgHandler.parseXml(it) }
        invalidate()
    }

    fun setDisplayType(type: Int) {
        displayType = type
        invalidate()
    }

    fun setUserLocation(longitude: Double, latitude: Double) {
        userStation = nearestStation(longitude, latitude)
        invalidate()
    }

    fun getUserStationLatLng(): LatLng? = userStation?.let { LatLng(it.lat, it.lon) }

    fun findStationLatLng(longitude: Double, latitude: Double): LatLng? =
        nearestStation(longitude, latitude)?.let { LatLng(it.lat, it.lon) }

    /** Centres the map on the station nearest the given place. */
    fun moveTo(longitude: Double, latitude: Double) {
        val point = nearestStation(longitude, latitude)?.let { points[it.sid] } ?: return
        // This puts the station's scaled point at the view centre. Example: width 1080, height
        // 1920, density 3 and point (100, 200) give an offset of (240, 360). If there is no
        // station or no circle for it, the return above leaves the offset unchanged.
        offset.set(width / 2f - point.x * density, height / 2f - point.y * density)
        invalidate()
    }

    /**
     * While paused, it returns false without feeding the detector, so the view doesn't take the
     * gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = !paused && gestures.onTouchEvent(event)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // save and restore keep the translate from affecting later drawing on this canvas.
        canvas.save()
        canvas.translate(offset.x, offset.y)
        paint.strokeWidth = 4 * density
        for ((color, linePoints) in lines) {
            paint.color = color
            // zipWithNext draws one segment per consecutive pair, so n points give n-1 segments.
            linePoints.zipWithNext { a, b -> canvas.drawLine(a.x * density, a.y * density, b.x * density, b.y * density, paint) }
        }
        for ((sid, point) in points) {
            val station = stations[sid] ?: continue
            val x = point.x * density
            val y = point.y * density
            // The selected case is checked first, so a station that is both selected and the
            // user's is drawn red.
            paint.color = when (station) {
                selectedStation -> Color.RED
                userStation -> Color.BLUE
                else -> Color.DKGRAY
            }
            // The user's station gets an 8 dp radius, every other station 5 dp.
            canvas.drawCircle(x, y, (if (station == userStation) 8 else 5) * density, paint)
            // The label sits 8 dp right of and above the centre, in the circle's colour.
            valueTo(station)?.let { canvas.drawText(it, x + 8 * density, y - 8 * density, paint) }
        }
        canvas.restore()
    }

    /** The value for the display type in datas ("id:v0,v1,...;...") of the tapped or the user's station. */
    private fun valueTo(station: StationRecord): String? {
        // Example: from.datas = "A:120,15;B:200,25", station.sid = "B" and displayType 1 give
        // "25". An out-of-range index, a sid missing from datas, or no tapped or user station
        // gives null, and then no label is drawn.
        val from = selectedStation ?: userStation ?: return null
        return from.datas.split(";").firstOrNull { it.substringBefore(":") == station.sid }
            ?.substringAfter(":")?.split(",")?.getOrNull(displayType)
    }

    private fun nearestStation(longitude: Double, latitude: Double): StationRecord? =
        stations.values.minByOrNull {
            val result = FloatArray(1)
            // distanceBetween takes latitude before longitude, and result[0] is the distance in
            // metres.
            Location.distanceBetween(latitude, longitude, it.lat, it.lon, result)
            result[0]
        }

    private fun selectAt(x: Float, y: Float) {
        // Example: density 2 makes the reach 48 px. A point (100, 50) with offset (10, 20) sits at
        // (210, 120). A tap at (240, 160) is hypot(30, 40) = 50 px away, which is beyond the
        // reach, so selectedStation becomes null.
        val reach = 24 * density
        selectedStation = points.entries
            .filter { stations.containsKey(it.key) }
            .minByOrNull { Math.hypot((it.value.x * density + offset.x - x).toDouble(), (it.value.y * density + offset.y - y).toDouble()) }
            ?.takeIf { Math.hypot((it.value.x * density + offset.x - x).toDouble(), (it.value.y * density + offset.y - y).toDouble()) <= reach }
            ?.let { stations[it.key] }
        // The listener hears every tap. It gets null when no station was within reach, which also
        // clears the selection.
        listener?.invoke(selectedStation)
        invalidate()
    }
}
