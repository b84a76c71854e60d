/*
 * Read-only account identity values, every one of which may be null.
 */
package com.quatador.mobile.platform.phoenix.core

interface AccountInfo {
    val guid2: String?
    val idToken: String?
    val deviceSecret: String?
    val username: String?
}
