/*
 * Filters messages by severity before handing them to a subclass's write, passing only levels at
 * or above the configured one.
 */
package app.logging2

abstract class Logger(val level: LogLevel = LogLevel.INFO) {

    abstract fun write(lvl: LogLevel, msg: String)

    fun isLoggable(lvl: LogLevel) = lvl >= level

    /**
     * This is the same test as isLoggable. With the default INFO, debug is dropped while info and
     * error reach write, and with NONE all three are dropped.
     */
    private fun isEnabled(lvl: LogLevel) = level <= lvl

    private fun log(lvl: LogLevel, msg: String) {
        if (isEnabled(lvl)) write(lvl, msg)
    }

    fun debug(msg: String) = log(LogLevel.DEBUG, msg)
    fun info(msg: String) = log(LogLevel.INFO, msg)
    fun error(msg: String) = log(LogLevel.ERROR, msg)
}
