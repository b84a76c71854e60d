package app.functions

/**
 * Declares a function type whose invoke accepts any number of untyped arguments and that is also a
 * Kotlin FunctionBase.
 */
interface VarargFunction<R> : Function<R>, kotlin.jvm.internal.FunctionBase<R> {

  operator fun invoke(vararg arguments: Any?): R
}
