package app.functions

/**
 * Declares a function type whose invoke takes no arguments and returns R.
 */
interface ZeroArgFunction<R> : Function<R> {
  operator fun invoke(): R
}
