package app.dashboard2

/**
 * Shows the icon wall, or hides it while the simple dashboard mode of the settings is on.
 */
class WidgetVisibilityController(private val iconWallCtrl: IconWallController, private val widgetCardCtrl: WidgetCardController, private val delegate: Params) {

    fun updateVisibility() {
        if (delegate.isSimpleMode) iconWallCtrl.hide() else iconWallCtrl.show()
    }

    interface Params {
        val isSimpleMode: Boolean
    }
}
