/*
 * Holds request headers and parameters, putting an empty map in place of a null input so neither
 * property is ever null.
 */
package com.quatador.mobile.platform.phoenix.core

class AuthRequestMaps(rawHeaders: Map<String, String?>?, rawParams: Map<String, String?>?) {
    val headers: Map<String, String?>
    val params: Map<String, String?>

    init {
        headers = rawHeaders?: mapOf<String, String?>()
        params = rawParams?: mapOf<String, String?>()
    }
}
