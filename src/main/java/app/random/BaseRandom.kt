/*
 * Derives int and long draws from one abstract nextBits source, each open to override; the
 * companion is a shared default that forwards every call to a generator obtained once from
 * SuppressionHelperHolder.
 */
package app.random

import app.suppress.SuppressionHelperHolder
import java.io.Serializable

abstract class BaseRandom {
    abstract fun nextBits(bitCount: Int): Int

    open fun nextInt(): Int = nextBits(32)

    open fun nextInt(until: Int): Int = nextInt(0, until)

    open fun nextInt(from: Int, until: Int): Int {
        checkRangeBounds(from, until)
        val n = until - from

        return if (n > 0 || n == Int.MIN_VALUE) {
            if (n and -n == n) {  // n is a power of 2
                from + nextBits(log2(n))
            } else {
                var bits: Int
                var value: Int
                // Rejection loop: bits is a non-negative 31-bit draw, and when bits - value + (n -
                // 1) overflows negative, bits lies in the last incomplete block of n, so it is
                // redrawn to keep value uniform.
                do {
                    bits = nextInt().ushr(1)
                    value = bits % n
                } while (bits - value  + (n - 1) < 0)
                from + value
            }
        } else {
            // The span until - from overflowed Int, so raw draws repeat until one falls in range.
            while (true) {
                val rnd = nextInt()
                if (from <= rnd && rnd < until) {
                    return rnd
                }
            }
        }
    }

    open fun nextLong(): Long = (nextInt().toLong() shl 32) + nextInt()

    companion object Default : BaseRandom(), Serializable {
        private val globalRandom: BaseRandom = SuppressionHelperHolder.helper.platformRandom()

        override fun nextBits(bitCount: Int): Int = globalRandom.nextBits(bitCount)

        override fun nextInt(): Int = globalRandom.nextInt()

        override fun nextInt(until: Int): Int = globalRandom.nextInt(until)

        override fun nextInt(from: Int, until: Int): Int = globalRandom.nextInt(from, until)

        override fun nextLong(): Long = globalRandom.nextLong()
    }
}
