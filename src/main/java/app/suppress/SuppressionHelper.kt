/*
 * Adds suppressed exceptions through Throwable.addSuppressed looked up by reflection, doing
 * nothing when that method is not found, and supplies ThreadLocalJavaRandom as the default
 * BaseRandom; both methods are open to subclasses.
 */
package app.suppress

import app.random.BaseRandom
import app.random.ThreadLocalJavaRandom

open class SuppressionHelper {
    private object SuppressedMethods {
        val addSuppressedMethod = Throwable::class.java.methods.firstOrNull {
            it.name == "addSuppressed" && it.parameterTypes.first() == Throwable::class.java
        }

        @Suppress("unused")
        val getSuppressedMethod = Throwable::class.java.methods.firstOrNull {
            it.name == "getSuppressed"
        }
    }

    open fun suppress(cause: Throwable,  exception: Throwable) {
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createStrategy(): BaseRandom {
        return ThreadLocalJavaRandom()
    }
}
