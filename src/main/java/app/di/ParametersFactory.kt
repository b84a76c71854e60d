/*
 * Builds InjectionParameters, either empty or from up to five values; six or more throw
 * DefinitionException.
 */
package app.di

import app.di.exception.DefinitionException

fun emptyParameters(): InjectionParameters = InjectionParameters()

fun parametersOf(vararg parameters: Any?): InjectionParameters {
    if (parameters.size > 5) throw DefinitionException("Can't build DefinitionParameters for more than 5 arguments")
    return InjectionParameters(parameters.toMutableList())
}
