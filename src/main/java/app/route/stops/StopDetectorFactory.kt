/*
 * Picks SensorStopDetector when hasSensor is true, otherwise NoOpStopDetector.
 */
package app.route.stops

class StopDetectorFactory{

    companion object FactoryCompanion {
        fun create(hasSensor: Boolean): StopDetector=
            when (hasSensor) {
                true -> SensorStopDetector()
                else -> NoOpStopDetector()
            }
    }

}
