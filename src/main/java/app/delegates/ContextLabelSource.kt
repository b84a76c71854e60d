/*
 * Supplies a title as a function that builds a string from a Context.
 */
package app.delegates

import android.content.Context

interface ContextLabelSource {

    val titleFactory: (Context) -> String
}
