/*
 * Wraps SnoopyTracker's log levels and converts them in both directions.
 */
package analytics

import analytics.SnoopyTracker.LogLevel as SnoopyLogLevel

enum class LogLevel(val logLevelValue : SnoopyLogLevel) {
    /**
     * log_disabled
     */
    NONE(SnoopyLogLevel.YSNLogLevelNone),

    /**
     * log_basic
     */
    BASIC(SnoopyLogLevel.YSNLogLevelBasic),

    /**
     * log_verbose
     */
    VERBOSE(SnoopyLogLevel.YSNLogLevelVerbose);

    companion object LogLevelFactory {
        /**
         * Indexes by the Snoopy ordinal, so both enums must declare their levels in the same order
         * and in equal numbers.
         */
        fun fromValue(value: SnoopyLogLevel) : LogLevel {
            return values()[value.ordinal]
        }
    }

    val level : Int
        get() = logLevelValue.level
}
