/*
 * Carries a failed response's status code and raw body text, with the message "HTTP <code>".
 */
package network

class HttpException(private val _code: Int, private val _body: String?) : Exception("HTTP ${_code}") {
    val code: Int
        get() = _code
    val body: String?
        get() = _body
}
