package app.functions

/**
 * Declares a function type whose invoke takes two typed parameters and returns R.
 */
interface TwoArgFunction<P1, P2, R> : Function<R> {

  operator fun invoke(p1: P1, p2: P2): R
}
