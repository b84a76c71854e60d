package app.functions

/**
 * Declares a twelve-parameter function type returning R that adds no members to Function<R>.
 */
interface TwelveArgFunction<P1, P2, P3, P4, P5, P6, P7, P8, P9, P10, P11, P12, R>
  : Function<R>
