package app.di.instance

import core.Koin
import parameter.ParametersHolder
import parameter.emptyParametersHolder
import scope.Scope

/**
 * The context to access Koin instance in bean
 * @param koin - Koin instance
 * @param scope - Resolution scope
 * @param parametersFactory - parameters passed to injection
 */
class InstanceContext(private val koin: Koin, val scope: Scope, private val parametersFactory: (() -> ParametersHolder)? = null){
    /**
     * The factory runs once, here at construction; with no factory, an empty parameters holder is
     * used.
     */
    val instance = parametersFactory?.invoke() ?: emptyParametersHolder()
}
