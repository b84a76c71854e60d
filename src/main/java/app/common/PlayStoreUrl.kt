/*
 * Lazily builds, once, the store details URL for this app's package name.
 */
package app.common

import app.context.ContextHolder

object PlayStoreUrl {
    val url: String by lazy(
        initializer = {
            "https://play.google.com/store/apps/details?id=${ContextHolder.context.packageName}"
        })
}
