/*
 * Exposes one read-only string label for implementers to supply.
 */
package app.delegates

interface LabelSource {

    val label: String
}
