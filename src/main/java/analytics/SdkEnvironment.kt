/*
 * Wraps SnoopyTracker.SdkEnvironment values one-to-one; toString reports the wrapped library value
 * instead of the Kotlin constant name.
 */
package analytics

import analytics.SnoopyTracker.SdkEnvironment as Environment

enum class SdkEnvironment(val library: Environment) {
    DEVELOPMENT(Environment.DEVELOPMENT),
    DOGFOOD(Environment.DOGFOOD),
    PRODUCTION(Environment.PRODUCTION);

    override fun toString(): String {
        return library.toString()
    }
}
