package app.theme

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Supplies the four text styles that ThemeAccessor forwards to.
 */
interface ThemeSource {
    fun getBodyStyle(): CoroutineDispatcher
    fun getLabelStyle(): CoroutineDispatcher
    fun getTitleStyle(): CoroutineDispatcher
    fun getCaptionStyle(): CoroutineDispatcher
}
