/*
 * Backs the draws with a java.util.Random supplied by subclasses; nextInt(from, until) keeps the
 * base algorithm, drawing through that Random.
 */
package app.random

import java.util.Random

internal abstract class JavaRandomBase: BaseRandom() {
    abstract val javaRandom: Random

    override fun nextBits(bitCount: Int): Int = takeUpperBits(javaRandom.nextInt(), bitCount)

    override fun nextInt(): Int = javaRandom.nextInt()

    override fun nextInt(until: Int): Int = javaRandom.nextInt(until)

    override fun nextLong(): Long = javaRandom.nextLong()
}
