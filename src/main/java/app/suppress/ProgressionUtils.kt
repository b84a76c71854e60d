/*
 * Computes the last value a stepped integer progression actually reaches without passing its
 * bound, in Int and Long forms. Both use modDifference, which subtracts remainders taken with a
 * positive modulus, so the result lies in 0 until the step size even for negative values and
 * without computing end minus start directly.
 */
package app.suppress

/**
 * Returns the last element reached when stepping from [start] towards [endInclusive].
 */
fun lastProgressionElement(start: Int, endInclusive: Int, step: Int): Int  {
    if (step > 0) {
        return if (start >= endInclusive) {
            endInclusive
        } else {
            // Example: start 1, end 10, step 4 gives (10 mod 4 - 1 mod 4) mod 4 = 1, so the last
            // element is 9.
            endInclusive - modDifference(endInclusive, start, step)
        }
    } else if (step < 0) {
        return if (start <= endInclusive) {
            endInclusive
        } else {
            // Example: start 10, end 1, step -4 gives modDifference(10, 1, 4) = 1, so the last
            // element is 2.
            endInclusive + modDifference(start, endInclusive, -step)
        }
    } else {
        throw IllegalArgumentException("Step is zero.")
    }
}


private fun modDifference(a: Int, b: Int, c: Int): Int {
    return positiveMod(positiveMod(a, c) - positiveMod(b, c), c)
}

/**
 * Returns the last element reached when stepping from [start] towards [endInclusive].
 */
fun lastProgressionElementLong(start: Long, endInclusive: Long, step: Long): Long {
    if (step == 0L) throw IllegalArgumentException("Step is zero.")
    return if (step > 0) {
        if (start >= endInclusive) endInclusive else endInclusive - modDifferenceLong(endInclusive, start, step)
    } else {
        if (start <= endInclusive) endInclusive else endInclusive + modDifferenceLong(start, endInclusive, -step)
    }
}

private fun modDifferenceLong(a: Long, b: Long, c: Long): Long {
    return positiveModLong(positiveModLong(a, c) - positiveModLong(b, c), c)
}

private fun positiveModLong(a: Long, b: Long): Long {
    val value = a % b
    return if(value < 0) value + b else value
}

private fun positiveMod(a: Int, b: Int): Int {
    val value = a % b
    return if(value < 0) value + b else value
}
