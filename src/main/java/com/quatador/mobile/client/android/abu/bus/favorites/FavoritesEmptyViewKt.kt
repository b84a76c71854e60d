package com.quatador.mobile.client.android.abu.bus.favorites

import android.app.Activity
import app.res.R
import com.quatador.mobile.client.android.abu.bus.search.RouteSearchComposeActivity
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView

/**
 * Shows the empty favorites state. Its action opens route search.
 */
fun BusEmptyView.bindEmptyView(activity: Activity?) {
    emptyStateBuilder()
        .setImage(R.drawable.favorites_empty_view)
        .setTitle(context.getString(R.string.pinned_empty_view))
        .setSubtitle(context.getString(R.string.pinned_empty_detail))
        .setActionLabel(context.getString(R.string.pinned_empty_action))
        .setAction {
            // With a null activity, the action button does nothing.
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
