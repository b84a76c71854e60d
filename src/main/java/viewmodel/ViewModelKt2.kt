package viewmodel

import android.os.Bundle
import androidx.lifecycle.ViewModel
import bc.b_2
import Jb.c_2

fun <T : ViewModel> b_2.getViewModel(
    viewModelParameters: Jb.b_2<T>
): T {
    return c_2.d(
        c_2.a(this, viewModelParameters),
        viewModelParameters
    )
}

/**
 * Both lambdas run once per call. state runs only when given, and null passes null into Jb.b_2.
 */
inline fun <T : ViewModel> b_2.getViewModelWithOwner(
    qualifier: Zb.a_2?,
    state: (() -> Bundle)?,
    owner: () -> Jb.a_2,
    clazz: cb.c_2<T>,
    noinline parameters: (() -> Yb.a_2)?
): T {
    // b() and a() are read from this one owner instance.
    val storeOwner = owner.invoke()
    return getViewModel(
        Jb.b_2(
            clazz,
            qualifier,
            parameters,
            state?.invoke(),
            storeOwner.b(),
            storeOwner.a()
        )
    )
}
