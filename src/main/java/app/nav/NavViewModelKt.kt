/*
 * Extension on NavBackStackEntry2 that obtains a ViewModel of the requested class by passing its
 * arguments, plus the registry's root scope, to getViewModelWithOwner.
 */
package app.nav

import android.os.Bundle
import androidx.lifecycle.ViewModel
import app.di.CreationExtras2
import app.owner.StoreOwner
import app.typekey.KeyValue
import kotlin.reflect.KClass
import viewmodel.getViewModelWithOwner

fun <T : ViewModel> NavBackStackEntry2.createViewModel(
        key: KeyValue?,
        extras: (() -> Bundle)?,
        owner: () -> StoreOwner,
        clazz: KClass<T>,
        creationExtras: (() -> CreationExtras2)?
): T = getViewModelWithOwner(
        registry.rootScope,
        key,
        extras,
        owner,
        clazz,
        creationExtras
)
