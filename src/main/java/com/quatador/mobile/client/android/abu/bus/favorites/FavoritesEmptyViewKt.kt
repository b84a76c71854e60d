/*
 * Fills this empty view with the favorites-empty image, title, subtitle and button label, and
 * makes the button open route search. It then builds and shows the state.
 */
package com.quatador.mobile.client.android.abu.bus.favorites

import android.app.Activity
import app.res.R
import com.quatador.mobile.client.android.abu.bus.search.RouteSearchComposeActivity
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView

fun BusEmptyView.bindEmptyView(activity: Activity?) {
    stateBuilder()
        .image(R.drawable.favorites_empty_view)
        .title(context.getString(R.string.pinned_empty_view))
        .subtitle(context.getString(R.string.pinned_empty_detail))
        .buttonText(context.getString(R.string.pinned_empty_action))
        .onButtonClick {
            // With a null activity the button is still shown, but tapping it does nothing.
            activity?.let {
                activity.startActivity(
                    RouteSearchComposeActivity.createIntent(
                        activity
                    )
                )
            }
        }
        .build()
        .show()
}
