/*
 * Gives each thread its own java.util.Random, created on that thread's first access through the
 * ThreadLocal's initialValue.
 */
package app.random

import java.util.Random

internal class ThreadLocalJavaRandom : JavaRandomBase() {
    private val holder = RandomHolder()

    override val javaRandom: Random
        get() = holder.get()

    private class RandomHolder : ThreadLocal<Random>() {
        override fun initialValue() = Random()
    }
}
