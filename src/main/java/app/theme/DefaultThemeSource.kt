package app.theme

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

class DefaultThemeSource : ThemeSource {
    override fun getBodyStyle(): CoroutineDispatcher = Dispatchers.Main

    override fun getLabelStyle(): CoroutineDispatcher = Dispatchers.Default

    /**
     * Title style is built from the body style via H(), narrowed to K0_2.
     */
    override fun getTitleStyle(): MainCoroutineDispatcher = Dispatchers.Main.immediate

    override fun getCaptionStyle(): CoroutineDispatcher = Dispatchers.IO
}
