/*
 * Account token and namespace for Shadowfax account requests. create returns null unless both
 * values are non-null and non-empty.
 */
package app.debug.push

data class ShadowFaxAuthInfo(val accountToken: String, val accountNameSpace: String) {
    companion object Factory {
        fun create(accountToken: String?, accountNameSpace: String?): ShadowFaxAuthInfo? {
            return when {
                // The isNullOrEmpty checks let the compiler smart-cast both values to non-null
                // String in the else branch.
                accountNameSpace.isNullOrEmpty()
                        || accountToken.isNullOrEmpty() -> {
                    return null
                }
                else -> ShadowFaxAuthInfo(accountToken, accountNameSpace)
            }
        }
    }
}
