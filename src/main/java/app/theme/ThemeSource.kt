package app.theme

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Supplies the four coroutine dispatchers that ThemeAccessor forwards to.
 */
interface ThemeSource {
    fun getMainDispatcher(): CoroutineDispatcher
    fun getDefaultDispatcher(): CoroutineDispatcher
    fun getImmediateDispatcher(): CoroutineDispatcher
    fun getIoDispatcher(): CoroutineDispatcher
}
