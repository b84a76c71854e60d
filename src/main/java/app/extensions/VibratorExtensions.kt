/*
 * Looks up the device vibrator and plays one-shot or patterned vibrations, choosing the API by
 * Android version. Both play functions do nothing on hardware without a vibrator, and they log any
 * error instead of throwing it.
 */
package app.extensions

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.yahoo.mobile.client.share.logging.Log

/**
 * Android S and later get the default vibrator from VibratorManager; older releases use the
 * deprecated vibrator service.
 */
val Context.vibrator: Vibrator
  get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    val manager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
    manager.defaultVibrator
  } else {
    @Suppress("DEPRECATION")
    getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
  }

fun Vibrator.vibrate(durationInMilliSecs: Long) {
  try {
    if (this.hasVibrator()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // A duration of 0 or less becomes 1 ms because createOneShot rejects non-positive timings;
        // -1 asks for the default amplitude.
        val effect = VibrationEffect.createOneShot(durationInMilliSecs.coerceAtLeast(1L), -1)
        this.vibrate(effect)
      } else {
        @Suppress("DEPRECATION")
        this.vibrate(durationInMilliSecs.coerceAtLeast(1L))
      }
    }
  } catch (e: java.lang.Exception) {
    Log.error("VibratorExtension", "Error while vibrating", e)
  }
}

/**
 * pattern alternates off and on durations, starting with off, so [0, 100, 50, 100] buzzes twice.
 * repeat -1 plays it once; any other value is the index where the loop restarts.
 */
fun Vibrator.vibratePattern(
  pattern: LongArray,
  repeat: Int = -1
) {
  try {
    if (this.hasVibrator()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val effect = VibrationEffect.createWaveform(pattern, repeat)
        this.vibrate(effect)
      } else {
        @Suppress("DEPRECATION")
        this.vibrate(pattern, repeat)
      }
    }
  } catch (e: java.lang.Exception) {
    Log.error("VibratorExtension", "Error while vibrating", e)
  }
}
