/*
 * Makes an activity draw behind the status and navigation bars. It then pads the toolbar's top and
 * the content's bottom by the bar sizes each time the window delivers insets.
 */
package app.ui.loyalty

import android.app.Activity
import android.graphics.Color
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import res.R

fun Activity.applyEdgeToEdge(toolbar: Toolbar, contentView: View) {
    toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent))
    window.statusBarColor = Color.TRANSPARENT
    // With false the content extends under the system bars, which is why the listener below must
    // add the padding itself.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    // Keeps the toolbar below the status bar and the content above the navigation bar
    ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, windowInsets ->
        val insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
        // Only the top is replaced, so a later insets pass sets the same value again instead of
        // stacking it.
        toolbar.setPadding(toolbar.paddingLeft, insets.top, toolbar.paddingRight, toolbar.paddingBottom)
        val navBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
        contentView.setPadding(contentView.paddingLeft, contentView.paddingTop, contentView.paddingRight, navBarsInsets.bottom)
        // CONSUMED stops these insets from reaching child views, so no child can handle them
        // again.
        WindowInsetsCompat.CONSUMED
    }
}
