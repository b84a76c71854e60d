/*
 * Wraps the given name in a new StringTypeKey.
 */
package app.typekey

fun create(name: String): StringTypeKey {
    return StringTypeKey(
        name
    )
}
