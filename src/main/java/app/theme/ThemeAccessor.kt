package app.theme

object ThemeAccessor {
    /**
     * Never reassigned in this object, so every getter uses DefaultThemeSource.
     */
    private var delegate: ThemeSource = DefaultThemeSource()

    fun getLabelStyle() = delegate.getLabelStyle()
    fun getCaptionStyle() = delegate.getCaptionStyle()
    fun getBodyStyle() = delegate.getBodyStyle()
    fun getTitleStyle() = delegate.getTitleStyle()
}
