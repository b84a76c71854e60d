/*
 * Classifies where a user stands relative to the nearest stops of a route by comparing the compass
 * heading with the shape of the route's polylines. start registers for rotation-vector updates, or
 * for accelerometer plus magnetometer as a fallback, and onSensorChanged keeps heading current in
 * degrees 0 to 360. classifyStop first asks sideOfRoad, which groups nearby polyline segments into
 * runs and compares each run's bearing with heading, then asks nearbyStops for the nearest stop of
 * each path, and maps the side and the stop count to a StopResult. start must have run and
 * delivered a reading before classifyStop can see any heading; without one every run counts as
 * unaligned. stop unregisters only what start registered.
 */
package app.route.stops

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.context.ContextHolder
import app.parser2.PolylineParser
import app.transit.Route
import app.transit.Stop
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class SensorStopDetector : StopDetector, SensorEventListener {

    companion object SensorDetectorCompanion

    /**
     * Treats route.pathList[0] as the go direction: GoSide on that path, or ReturnSide on another
     * path, means the user stays, and the opposite pairings mean crossing. Zero nearby stops, or
     * more than two, fall through to Exception.
     */
    override fun classifyStop(currentLatLng: LatLng, polylines: MutableList<PolylineParser.PathPolyline>, route: Route, currentPathId: Int): StopDetector.StopResult {

           // UnknownSide ends the call before any stop lookup, so the branches below only see the
           // other four sides.
           var pathSide = sideOfRoad(currentLatLng, polylines)
            if( pathSide == PathSide.UnknownSide ){
                return StopDetector.StopResult.UnknownSide
            }

            // get all nearby stops for this route
            val nearStops = nearbyStops( currentLatLng, route )

            // if there are one stop near to user
           if( nearStops.size==1 ){
                // A single nearby stop on a different path than the one the user follows counts as
                // no stop, whatever the side.
                if( nearStops[0].pathId!= currentPathId ){
                    return StopDetector.StopResult.NoStopAround
                }

                // With one run, OnlyPAthSide means the run follows the heading, so the user is
                // already on the stop's side; NoPathSide means the run goes against the heading.
                return when(pathSide) {
                    PathSide.OnlyPAthSide -> StopDetector.StopResult.OneStopStay
                    PathSide.NoPathSide -> StopDetector.StopResult.OneStopCross
                    PathSide.GoSide ->{
                        // GoSide means the first run is the aligned one, which is the stop's side
                        // only when the user is on the first path.
                        if( currentPathId==route.pathList[0].pathId ){
                            StopDetector.StopResult.OneStopStay
                        }else{
                            StopDetector.StopResult.OneStopCross
                        }
                    }
                    PathSide.ReturnSide ->{
                        if( currentPathId==route.pathList[0].pathId ){
                            StopDetector.StopResult.OneStopCross
                        }else{
                            StopDetector.StopResult.OneStopStay
                        }
                    }
                    else -> StopDetector.StopResult.Exception
                }

            }

        // if there are two stops near to user
           if( nearStops.size==2 ){

                // The two stops come from different paths in pathList order and are compared only
                // by name; for example, same names with GoSide on the first path give
                // TwoSameStopsStay.
                return if( pathSide==PathSide.GoSide && currentPathId==route.pathList[0].pathId ){
                     if( nearStops[0].stopName == nearStops[1].stopName ){
                         StopDetector.StopResult.TwoSameStopsStay
                     }else{
                         StopDetector.StopResult.TwoDiffStopsStay
                     }
                }else if( pathSide==PathSide.GoSide && currentPathId!=route.pathList[0].pathId ){
                    if( nearStops[0].stopName == nearStops[1].stopName ){
                        StopDetector.StopResult.TwoSameStopsCross
                    }else{
                        StopDetector.StopResult.TwoDiffStopsCross
                    }
                }else  if( pathSide==PathSide.ReturnSide && currentPathId==route.pathList[0].pathId ){
                    if( nearStops[0].stopName == nearStops[1].stopName ){
                        StopDetector.StopResult.TwoSameStopsCross
                    }else{
                        StopDetector.StopResult.TwoDiffStopsCross
                    }
                }else  if( pathSide==PathSide.ReturnSide && currentPathId!=route.pathList[0].pathId ){
                    if( nearStops[0].stopName == nearStops[1].stopName ){
                        StopDetector.StopResult.TwoSameStopsStay
                    }else{
                        StopDetector.StopResult.TwoDiffStopsStay
                    }
                }else{
                    StopDetector.StopResult.Exception
                }

            }

        // catch all
        return StopDetector.StopResult.Exception
    }


    /**
     * Resolved on first use from ContextHolder.context, so that context must be set before start
     * or stop runs.
     */
    private val sensorManager: SensorManager? by lazy { (ContextHolder.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager) }


    private val rotationVectorSensor: Sensor? by lazy { sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) }
    /**
     * These flags let stop unregister only what start registered, and isActive derives its result
     * from them.
     */
    private var rotationVectorRegistered: Boolean = false

    private val accelerometerSensor: Sensor? by lazy { sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) }
    private var accelerometerRegistered: Boolean = false

    private val magnetometerSensor: Sensor? by lazy { sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) }
    private var magnetometerRegistered: Boolean = false

    /**
     * Set by the first reading of each sensor and never cleared, so the fallback computes a
     * heading only after both vectors have been filled at least once.
     */
    private var accelerometerReady:Boolean=false
    private var magnetometerReady:Boolean=false

    /**
     * Null until the first usable reading; isAlignedWithHeading treats null as not aligned.
     */
    private var heading: Double? = null                          // degrees 0‑360

    /**
     * Latest accelerometer and magnetometer vectors: each event overwrites only its own array, and
     * the other sensor's last values are reused.
     */
    private val gravity = FloatArray(3)

    private val geomagnetic = FloatArray(3)

    // working buffers
    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)

    override fun stop() {

        if( rotationVectorRegistered) {
            sensorManager?.unregisterListener(this, rotationVectorSensor)
            rotationVectorRegistered=false
        }
        if( accelerometerRegistered ) {
            sensorManager?.unregisterListener(this, accelerometerSensor)
            accelerometerRegistered=false
        }
        if( magnetometerRegistered ) {
            sensorManager?.unregisterListener(this, magnetometerSensor)
            magnetometerRegistered=false
        }

    }

    override fun isActive(): Boolean {
        // True with the rotation vector alone or with both fallback sensors; one fallback sensor
        // alone is not enough.
        return  (rotationVectorRegistered || (accelerometerRegistered && magnetometerRegistered))
    }

    override fun start() {
        // A second start keeps an existing rotation-vector registration; comparing with true turns
        // a null manager or a failed registration into false.
        rotationVectorRegistered = if (!rotationVectorRegistered) {
            sensorManager?.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI)== true
        } else true

        // fall back to accelerometer + magnetometer when no rotation vector is available
        if( !rotationVectorRegistered ){

            // The two fallback sensors are registered independently, so one may succeed while the
            // other fails, which leaves isActive false.
            accelerometerRegistered =
                sensorManager?.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI)==true

            magnetometerRegistered =
                sensorManager?.registerListener(this, magnetometerSensor, SensorManager.SENSOR_DELAY_UI) ==true
        }

    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return

        when (event.sensor.type) {

            Sensor.TYPE_ROTATION_VECTOR -> {
                // rotation vector → rotation matrix → orientation
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                SensorManager.getOrientation(rotationMatrix, orientationAngles)
                // azimuth, pitch, roll in radians → convert to degrees
                val azimuth = orientationAngles[0].toDouble().let(Math::toDegrees)
                // getOrientation gives azimuth in -180 to 180; adding 360 and taking the remainder
                // maps -90 to 270 and leaves 45 as 45.
                heading = (azimuth + 360) % 360
            }

            Sensor.TYPE_ACCELEROMETER -> {
                System.arraycopy(event.values, 0, gravity, 0, event.values.size)
                accelerometerReady = true
                // The heading is recomputed only once the magnetometer has reported, so
                // geomagnetic no longer holds its initial values.
                if (magnetometerReady) {
                    SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)
                    SensorManager.getOrientation(rotationMatrix, orientationAngles)
                    val azimuth = orientationAngles[0].toDouble().let(Math::toDegrees)  // ‑180°…+180°
                    heading = (azimuth + 360) % 360                      // 0°…360°
                }
            }

            Sensor.TYPE_MAGNETIC_FIELD -> {
                // Mirror of the accelerometer branch, with the roles of the two vectors swapped.
                System.arraycopy(event.values, 0, geomagnetic, 0, event.values.size)
                magnetometerReady = true
                if (accelerometerReady) {
                    SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)
                    SensorManager.getOrientation(rotationMatrix, orientationAngles)
                    val azimuth = orientationAngles[0].toDouble().let(Math::toDegrees)  // ‑180°…+180°
                    heading = (azimuth + 360) % 360                      // 0°…360°
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }


    // ──────────────────────────────────────────────────────────────────────────────
    //  Bearing between two points (degrees, 0‑360)
    // ──────────────────────────────────────────────────────────────────────────────
    private fun bearingBetween(from: LatLng, to: LatLng): Double {
        val lat1 = Math.toRadians(from.latitude)
        val lon1 = Math.toRadians(from.longitude)
        val lat2 = Math.toRadians(to.latitude)
        val lon2 = Math.toRadians(to.longitude)

        val dLon = lon2 - lon1
        // angular distance between the two points
        val distance = acos(sin(lat2) * sin(lat1) + cos(lat2) * cos(lat1) * cos(dLon))
        // asin yields -90 to 90 and cannot tell north from south, so quadrantOf picks the mapping:
        // 45 stays 45 to the north-east, -45 becomes 315 to the north-west, 45 becomes 135 to the
        // south-east and -45 becomes 225 to the south-west.
        val angle = Math.toDegrees(asin(cos(lat2) * sin(dLon) / sin(distance)))

        // map the raw angle onto 0‑360 depending on the direction of the target
        return when (quadrantOf(from, to)) {
            // For coincident points sin(distance) is 0 and angle is not a number, but this branch
            // returns 0 without reading it.
            Quadrant.Same, Quadrant.North -> 0.0
            Quadrant.East -> 90.0
            Quadrant.South -> 180.0
            Quadrant.West -> 270.0
            Quadrant.FirstQuadrant -> angle
            Quadrant.SecondQuadrant -> angle + 360
            Quadrant.ThirdQuadrant, Quadrant.FourthQuadrant -> 180 - angle
        }
    }

    // ──────────────────────────────────────────────────────────────────────────────
    //  Side‑of‑road logic
    // ──────────────────────────────────────────────────────────────────────────────
    private fun sideOfRoad(
        point: LatLng,
        pathPolylines: List<PolylineParser.PathPolyline>): PathSide {

        // flatten all points so we can treat them as ONE polyline with
        // possible duplicates at the junctions – that is OK (len 0)
        val allPts = mutableListOf<LatLng>()
        pathPolylines.forEach { poly -> allPts.addAll(poly.coords) }

        // Holds one entry per contiguous run of segments within 50 m of point: the bearing of the
        // closest qualifying segment in that run.
        val segs = mutableListOf<Double>()

        // closest matching segment of the current stretch near the point
        var bestBearing: Double? = null
        var minDist = Double.MAX_VALUE

        for (i in 0 until allPts.size - 1) {
            val a = allPts[i]
            val b = allPts[i + 1]

            val dist = distanceToSegment(a, b, point)
            if (dist < 50) {                          // threshold for “on the road”
                // A segment qualifies only if the direction from point to its end b lies within 90
                // degrees of the segment's own bearing, meaning b is still ahead along the
                // segment.
                val bearing = bearingBetween(a, b)

                // we need only the closest match
                if (isWithin90Degrees(bearing, bearingBetween(point, b) ) && dist < minDist ) {
                    bestBearing = bearing
                    minDist = dist
                }
            }else{
                // The first segment 50 m or more away closes the current run, which is recorded
                // only if one of its segments qualified.
                if( bestBearing != null ){
                    segs.add( bestBearing )
                    bestBearing = null
                    minDist = Double.MAX_VALUE
                }
            }

        }

        // Records a run that reaches the last segment.
        if( bestBearing != null ){
            segs.add( bestBearing )
        }

        // With one run, alignment with the heading decides; with no heading yet this is always
        // NoPathSide.
        if( segs.size==1){
            if( isAlignedWithHeading( segs[0] )){
                return PathSide.OnlyPAthSide
            }else{
                return PathSide.NoPathSide
            }
        }

        // No runs, or more than two, give UnknownSide.
        if( segs.size!=2 ){
            return PathSide.UnknownSide
        }

        // Exactly one of two runs must be aligned: the first gives GoSide, the second gives
        // ReturnSide, and both or neither give UnknownSide.
        if (isAlignedWithHeading( segs[0] ) && !isAlignedWithHeading( segs[1] )) {
            return PathSide.GoSide
        } else if (!isAlignedWithHeading( segs[0] ) && isAlignedWithHeading( segs[1] )) {
            return PathSide.ReturnSide
        } else {
            return PathSide.UnknownSide
        }


    }

    /**
     * Distance (metres) between P and the nearest point on the segment AB.
     * Uses perpendicular foot when it falls inside the segment; otherwise the end‑point.
     */
    private fun distanceToSegment(a: LatLng, b: LatLng, p: LatLng): Double {
        val d = SphericalUtil.computeDistanceBetween(a, b)
        val dB = SphericalUtil.computeDistanceBetween(b, p)
        val dA = SphericalUtil.computeDistanceBetween(p, a)

        // simplistic: use the angles at A and B to check if the foot lies inside AB
        if (dB * dB >= d * d + dA * dA) return dA      // foot past A
        if (dA * dA >= d * d + dB * dB) return dB      // foot past B

        // else it is on the segment – use area * 2 / base  (metres)
        val s = (d + dB + dA) / 2
        // Heron's formula gives the triangle's area, and twice the area over base d is its height.
        // For d 100, dB 80 and dA 30: s is 105, the area is about 992 and the result is about 19.8
        // m.
        return 2 * sqrt((s - d) * s * (s - dB) * (s - dA)) / d
    }


    // function to get the direction of p2 as seen from p1
    private fun quadrantOf( p1 : LatLng, p2 : LatLng) : Quadrant {


        // Compares raw coordinates: exact equality of latitude or longitude selects one of the
        // four axis directions before the quadrant tests run.
        if( p1.longitude < p2.longitude && p1.latitude == p2.latitude ){
            return Quadrant.East
        }

        if( p1.longitude == p2.longitude && p1.latitude > p2.latitude ){
            return Quadrant.South
        }

        if( p1.longitude > p2.longitude && p1.latitude == p2.latitude ){
            return Quadrant.West
        }

        if( p1.longitude == p2.longitude && p1.latitude < p2.latitude ){
            return Quadrant.North
        }



        // getting 1st quadrant (0 - 90)
        if( p1.longitude < p2.longitude && p1.latitude < p2.latitude ) {
            return Quadrant.FirstQuadrant
        }
        // getting 2nd quadrant (90 - 180)
        if( p1.longitude > p2.longitude && p1.latitude < p2.latitude ){
            return Quadrant.SecondQuadrant
        }
        // getting 3rd quadrant (180 - 270)
        if( p1.longitude > p2.longitude && p1.latitude > p2.latitude ){
            return Quadrant.ThirdQuadrant
        }
        // getting 4th quadrant (270 - 360)
        if( p1.longitude < p2.longitude && p1.latitude > p2.latitude ){
            return Quadrant.FourthQuadrant
        }

        // otherwise both points coincide

        return Quadrant.Same

    }

    /**
     * Returns at most one stop per path, the nearest, and only if it is under 200 m away; a path
     * without stops adds nothing, and order follows route.pathList.
     */
    private fun nearbyStops( point: LatLng, route : Route ) : MutableList<Stop>{
        val stopList = mutableListOf<Stop>()
        route.pathList.forEach {path ->
            var minDist = Double.MAX_VALUE
            var nearestStop : Stop? = null
            path.stopList.forEach {
                val dist = SphericalUtil.computeDistanceBetween( point, LatLng( it.lat, it.lon) )
                if( dist < minDist) {
                    nearestStop = it
                    minDist = dist
                }
            }
            if( minDist<200 && nearestStop!= null ){
                stopList.add(nearestStop!!)
            }
        }
        return stopList
    }


    /**
     * OnlyPAthSide and NoPathSide come from one run that is aligned or not; GoSide and ReturnSide
     * come from two runs where only the first or only the second is aligned; UnknownSide covers
     * every other case.
     */
    private enum class PathSide{
        OnlyPAthSide,
        NoPathSide,
        GoSide,
        ReturnSide,
        UnknownSide
    }

    /**
     * Direction of the second point from the first; the numbered quadrants are north-east,
     * north-west, south-west and south-east in that order.
     */
    private enum class Quadrant{
        Same,
        East,
        South,
        West,
        North,
        FirstQuadrant,
        SecondQuadrant,
        ThirdQuadrant,
        FourthQuadrant
    }


    private fun isWithin90Degrees(segmentBearing: Double, headingDeg: Double): Boolean {
        val diff = abs(segmentBearing - headingDeg)
        // The check wraps around north: bearings 350 and 10 differ by 340, which is 20 the other
        // way, so they pass.
        return diff <= 90.0 || diff >= 270.0
    }

    /**
     * This returns false while there is no heading. For heading 100, bearings 100 up to below 280 count as
     * aligned; for heading 250, bearings ≥ 250 or ≤ 70 do.
     */
    private fun isAlignedWithHeading(segmentBearing: Double): Boolean {
        val currentHeading = heading ?: return false
        // Folds a negative bearing into 0 to 360; the aligned window is the half circle running
        // clockwise from the heading.
        val bearing = (segmentBearing + 360) % 360

        return if (currentHeading < 180.0) {
            bearing >= currentHeading && bearing < currentHeading + 180
        } else {
            bearing >= currentHeading || bearing <= currentHeading - 180
        }
    }

}
