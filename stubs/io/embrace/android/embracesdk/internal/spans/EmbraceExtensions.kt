// Stand-in for the Embrace Android SDK (not served by a registry here): only the members that the app
// calls.
package io.embrace.android.embracesdk.internal.spans

/** Embrace's own attributes carry the "emb." prefix. */
fun String.toEmbraceAttributeName(): String = "emb.$this"
