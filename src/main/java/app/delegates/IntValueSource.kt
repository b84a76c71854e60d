/*
 * Exposes one read-only integer value for implementers to supply.
 */
package app.delegates

interface IntValueSource {

    val intValue: Int
}
