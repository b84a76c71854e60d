/*
 * Picks the back-stack entry for a component: its own entry when it owns one, otherwise the
 * globally current entry.
 */
package app.di3

import android.content.ComponentCallbacks
import app.container.NavBackStackEntry2
import app.container.global.GlobalBackStack
import app.container.owner.NavBackStackEntryOwner

inline fun ComponentCallbacks.koinOf(): NavBackStackEntry2 {
    return if (this is NavBackStackEntryOwner) {
        backStackEntry()
    } else {
        GlobalBackStack.current()
    }
}
