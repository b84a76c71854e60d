/*
 * Function object that returns each string unchanged, for use wherever a mapper is required.
 */
package com.quatador.mobile.client.android.abu.bus.railway

internal object StringIdentity : (String) -> String {
    override fun invoke(item: String): String = item
}
