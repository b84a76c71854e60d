/*
 * Immutable name and value pair that buildRequest adds as a form field.
 */
package network

data class NameValuePair(
    val name: String,
    val value: String
)
