/*
 * States a coroutine step can report: suspended, undecided or resumed.
 */
package app.coroutines

enum class CoroutineState {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED,
}
