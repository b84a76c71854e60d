/*
 * Wraps SnoopyTracker's Environment2 values one-to-one; toString returns the wrapped library
 * value's string, not the constant name.
 */
package analytics

import analytics.SnoopyTracker.Environment2

enum class AnalyticsEnvironment(val library: Environment2) {
    DEVELOPMENT(Environment2.DEVELOPMENT),
    DOGFOOD(Environment2.DOGFOOD),
    PRODUCTION(Environment2.PRODUCTION);

    override fun toString(): String {
        return library.toString()
    }
}
