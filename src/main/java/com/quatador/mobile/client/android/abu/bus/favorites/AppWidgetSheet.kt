/*
 * Shows a bottom sheet that offers to pin a home-screen app widget, but only where the
 * AppWidgetManager reports pin support. onCreateView builds the view, checks support once, and
 * either shows the widget bar and divider with a click handler or hides both. A click calls
 * pinWidget, which requests the pin and then closes the sheet.
 */
package com.quatador.mobile.client.android.abu.bus.favorites

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.internal.StabilityInferred
import app.extensions.isPinWidgetSupported
import app.extensions.requestPinWidget
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.res.IdIds
import resources.LayoutIds

@StabilityInferred(parameters = 1)
class AppWidgetSheet : BottomSheetDialogFragment() {
    companion object {
        fun newInstance(): AppWidgetSheet {
            return AppWidgetSheet()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(LayoutIds.sheet_appwidget, container, false)

        val appWidgetManager = AppWidgetManager.getInstance(rootView.context)
        val widgetBar = rootView.findViewById<View>(IdIds.widget_bar)
        val widgetDividerBar = rootView.findViewById<View>(IdIds.widget_divider_bar)

        // Support is read once, when the view is built. Each branch sets both views, so the
        // layout's own default visibility never decides what shows.
        if (appWidgetManager.isPinWidgetSupported) {
            widgetBar.visibility = View.VISIBLE
            widgetDividerBar.visibility = View.VISIBLE
            rootView.findViewById<View>(IdIds.add_widget).setOnClickListener { pinWidget(appWidgetManager, this, it) }
        } else {
            widgetBar.visibility = View.GONE
            widgetDividerBar.visibility = View.GONE
        }

        return rootView
    }

    private fun pinWidget(
        appWidgetManager: AppWidgetManager,
        widgetSheet: AppWidgetSheet,
        view: View,
    ) {
        appWidgetManager.requestPinWidget(view.context)
        // Using dismissAllowingStateLoss means the sheet still closes, rather than throwing, if
        // the fragment's state was already saved by the time of the click.
        widgetSheet.dismissAllowingStateLoss()
    }
}
