/*
 * Keeps weak references to a Context so that code without one can fetch it statically.
 * setApplicationRef must run before any read, or the getter throws IllegalStateException.
 */
package app.context

import android.content.Context
import java.lang.ref.WeakReference

object ContextHolder {
    private var applicationRef: WeakReference<Context>? = null

    // checked before applicationRef
    private var contextRef: WeakReference<Context>? = null

    @JvmStatic
    val context: Context
        get() {
            // Returns the first reference that is still alive. Because both are weak, a collected
            // context falls through to the next option instead of being kept alive.
            return contextRef?.get()
                    ?: applicationRef?.get()
                    ?: throw IllegalStateException(
                            "applicationContext is null, did you forget setup on Application.onCreate()? document: https://git.example/team/app/wiki/ContextRegistry"
                    )
        }

    fun setApplicationRef(applicationRef: WeakReference<Context>) {
        this.applicationRef = applicationRef
    }
}
