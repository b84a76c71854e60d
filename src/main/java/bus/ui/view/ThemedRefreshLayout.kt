/*
 * A SwipeRefreshLayout that colors its spinner from XML attributes when they are given, otherwise
 * from the app's settings. When an attribute is absent, the spinner color falls back to the
 * settings' dark app color and the background falls back to -1.
 */
package bus.ui.view

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.extensions.resolveColor
import app.settings.SettingsHelper
import bus.R

/**
 * The refresh layout for our app.
 */
class ThemedRefreshLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : SwipeRefreshLayout(context, attrs) {

    init {
        // configure by default
        val config = SettingsHelper(context)
        if (attrs != null) {
            // Both colors are read from the same styled array, so they must be resolved before it
            // is recycled.
            context.obtainStyledAttributes(attrs, R.styleable.ThemedRefreshLayout).run {
                setColorSchemeColors(
                    resolveColor(this, R.styleable.ThemedRefreshLayout_progressColor, defaultColor(config))
                )
                // -1 is opaque white
                setProgressBackgroundColorSchemeColor(
                    resolveColor(
                        this, R.styleable.ThemedRefreshLayout_progressBackgroundColor, -1
                    )
                )
                // The TypedArray must not be used after this call.
                recycle()
            }
        } else {
            // Without XML attributes, the same fallbacks as above are applied directly.
            setColorSchemeColors(defaultColor(config))
            setProgressBackgroundColorSchemeColor(-1)
        }
    }

    private fun defaultColor(config: SettingsHelper): Int {
        return config.appColorDarkValue
    }

    @ColorInt
    private fun resolveColor(
        array: TypedArray, index: Int, @ColorInt default: Int
    ): Int {
        return context.resolveColor(array, index, default)
    }
}
