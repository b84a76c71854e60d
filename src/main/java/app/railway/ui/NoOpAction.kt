/*
 * Shared singleton click handler that does nothing when invoked.
 */
package app.railway.ui

private object NoOpAction : Function0<Unit> {

    override fun invoke() {}
}
