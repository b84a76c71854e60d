package app.theme

import app.deferred.J_2

/**
 * Supplies the four text styles that ThemeAccessor forwards to.
 */
interface ThemeSource {
    fun getBodyStyle(): J_2
    fun getLabelStyle(): J_2
    fun getTitleStyle(): J_2
    fun getCaptionStyle(): J_2
}
