/*
 * Holds one shared, mutable request code that starts at 0.
 */
package com.quatador.mobile.platform.phoenix.core

internal object RequestCodeHolder {
    @JvmStatic
    var requestCode = 0
}
