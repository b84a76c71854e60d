/*
 * Fetches Android ViewModels for a Koin scope. getViewModelWithOwner reads the store owner and
 * state registry from a single owner, optionally captures a state bundle, and builds a
 * ViewModelParameter. getViewModel then asks a ViewModelProvider using Koin's chosen factory for
 * the instance.
 */
package viewmodel

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.koin.androidx.viewmodel.ViewModelOwner
import org.koin.androidx.viewmodel.ViewModelParameter
import org.koin.androidx.viewmodel.pickFactory
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import kotlin.reflect.KClass

/**
 * With a qualifier, its string form becomes the provider key, so qualified and unqualified
 * requests for one class get separate instances; without one, the provider's default key for the
 * class is used.
 */
@OptIn(KoinInternalApi::class)
fun <T : ViewModel> Scope.getViewModel(
    viewModelParameters: ViewModelParameter<T>
): T {
    return ViewModelProvider(
        viewModelParameters.viewModelStoreOwner,
        pickFactory(viewModelParameters)
    ).let { provider ->
        viewModelParameters.qualifier?.let { provider.get(it.toString(), viewModelParameters.clazz.java) }
            ?: provider.get(viewModelParameters.clazz.java)
    }
}

/**
 * Both lambdas run once per call. state runs only when given, and null passes no state to getViewModel.
 */
@OptIn(KoinInternalApi::class)
inline fun <T : ViewModel> Scope.getViewModelWithOwner(
    qualifier: Qualifier?,
    noinline state: (() -> Bundle)?,
    owner: () -> ViewModelOwner,
    clazz: KClass<T>,
    noinline parameters: (() -> ParametersHolder)?
): T {
    // storeOwner and stateRegistry are read from this one owner instance.
    val storeOwner = owner.invoke()
    // The bundle is wrapped in a lambda that returns that same instance, so the factory does not
    // call state again; parameters is passed through without being invoked.
    return getViewModel(
        ViewModelParameter(
            clazz,
            qualifier,
            state?.invoke()?.let { bundle -> { bundle } },
            parameters,
            storeOwner.storeOwner,
            storeOwner.stateRegistry
        )
    )
}
