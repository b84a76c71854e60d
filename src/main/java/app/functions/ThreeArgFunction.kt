package app.functions

/**
 * Declares a function type whose invoke takes three typed parameters and returns R.
 */
interface ThreeArgFunction<P1, P2, P3, R> : Function<R> {

  operator fun invoke(p1: P1, p2: P2, p3: P3): R
}
