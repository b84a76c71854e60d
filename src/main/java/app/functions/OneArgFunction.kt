package app.functions

/**
 * Declares a function type whose invoke takes one typed parameter and returns R.
 */
interface OneArgFunction<P1, R> : Function<R> {

  operator fun invoke(p1: P1): R
}
