/*
 * Timer task that, on each run, passes the pattern {0, 500, 500} to the device vibrator.
 */
package app.common

import app.context.ContextHolder
import app.extensions.vibrator
import app.extensions.vibratePattern
import java.util.TimerTask

internal class VibrateTask : TimerTask() {
    override fun run() {
        val vibrator = ContextHolder.context.vibrator
        vibrator.vibratePattern(longArrayOf(0, 500, 500))
    }
}
