package app.theme

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

class DefaultThemeSource : ThemeSource {
    override fun getMainDispatcher(): CoroutineDispatcher = Dispatchers.Main

    override fun getDefaultDispatcher(): CoroutineDispatcher = Dispatchers.Default

    /**
     * The main dispatcher that runs a task at once when it is already on the main thread.
     */
    override fun getImmediateDispatcher(): MainCoroutineDispatcher = Dispatchers.Main.immediate

    override fun getIoDispatcher(): CoroutineDispatcher = Dispatchers.IO
}
