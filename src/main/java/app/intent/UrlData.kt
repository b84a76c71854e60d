/*
 * Deep-link payload of a URL and a secured flag, with value equality over both fields; hashCode
 * combines them as 31 times the URL hash plus the flag's hash.
 */
package app.intent

class UrlData(val url: String, val isSecured: Boolean) : DeepLinkData() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UrlData) return false

        if (url != other.url) return false
        if (isSecured != other.isSecured) return false

        return true
    }

    override fun hashCode(): Int {
        var result: Int = url.hashCode()
        result = 31 * result + isSecured.hashCode()
        return result
    }

    override fun toString(): String {
        return "UrlData(url=$url, isSecured=$isSecured)"
    }
}
