/*
 * Writes messages whose level is at or above the configured minimum to Android's Log under the tag
 * "[Koin]". DEBUG, INFO and ERROR map to d, i and e, and any other level goes to e.
 */
package app.logging

import android.util.Log
import app.logging2.LogLevel
import app.logging2.Logger

class AndroidLogger(level: LogLevel = LogLevel.INFO) : Logger(level) {
    private fun printLog(obj: String, level: LogLevel) {
        when (level) {
            LogLevel.DEBUG -> Log.d("[Koin]", obj)
            LogLevel.INFO -> Log.i("[Koin]", obj)
            LogLevel.ERROR -> Log.e("[Koin]", obj)
            else -> Log.e("[Koin]", obj)
        }
    }

    override fun write(level: LogLevel, msg: String) {
        if (this.level <= level) printLog(msg, level)
    }
}
