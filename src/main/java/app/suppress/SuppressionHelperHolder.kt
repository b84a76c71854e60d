/*
 * Holds the shared SuppressionHelper, a ReflectiveSuppressionStrategy, in a static field.
 */
package app.suppress

import app.platform.ReflectiveSuppressionStrategy

object SuppressionHelperHolder {
    @JvmField
    val helper: SuppressionHelper = ReflectiveSuppressionStrategy()
}
