package app.theme

import app.deferred.J_2
import app.deferred.K0_2
import app.deferred.c0_2

class DefaultThemeSource : ThemeSource {
    override fun getBodyStyle(): J_2 = c0_2.c()

    override fun getLabelStyle(): J_2 = c0_2.a()

    /**
     * Title style is built from the body style via H(), narrowed to K0_2.
     */
    override fun getTitleStyle(): K0_2 = c0_2.c().H()

    override fun getCaptionStyle(): J_2 = c0_2.b()
}
