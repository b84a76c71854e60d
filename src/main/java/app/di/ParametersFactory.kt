package app.di

import app.di.exception.DefinitionException
import kotlin.collections.l_2

fun emptyParameters(): InjectionParameters = InjectionParameters()

fun parametersOf(vararg parameters: Any?): InjectionParameters {
    // At most five values; six or more throw DefinitionException before anything is built.
    if (parameters.size > 5) throw DefinitionException("Can't build DefinitionParameters for more than 5 arguments")
    return InjectionParameters(l_2.O0(parameters))
}
