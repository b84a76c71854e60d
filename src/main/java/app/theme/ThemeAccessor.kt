/*
 * Process-wide holder that forwards each dispatcher request to a ThemeSource, which starts as a
 * DefaultThemeSource.
 */
package app.theme

object ThemeAccessor {
    private var delegate: ThemeSource = DefaultThemeSource()

    fun getDefaultDispatcher() = delegate.getDefaultDispatcher()
    fun getIoDispatcher() = delegate.getIoDispatcher()
    fun getMainDispatcher() = delegate.getMainDispatcher()
    fun getImmediateDispatcher() = delegate.getImmediateDispatcher()
}
