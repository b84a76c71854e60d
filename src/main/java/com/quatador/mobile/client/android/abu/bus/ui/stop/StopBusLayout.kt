package com.quatador.mobile.client.android.abu.bus.ui.stop

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import com.quatador.mobile.client.android.abu.bus.R

/**
 * The mark beside a stop: the user's nearest stop, a stop with buses coming, or one without.
 */
class StopBusLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    enum class StopBusState(@DrawableRes val drawableRes: Int) {
        NearestLocation(R.drawable.uikit_stop_bus_nearest),
        WithBus(R.drawable.uikit_stop_bus_with_bus),
        WithoutBus(R.drawable.uikit_stop_bus_without_bus)
    }

    fun setState(state: StopBusState) {
        setImageResource(state.drawableRes)
    }
}
