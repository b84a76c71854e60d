/*
 * Extensions for asking the launcher to pin the favorites widget, doing nothing below Android O or
 * on launchers without pin support.
 */
package app.extensions

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.quatador.mobile.client.android.abu.bus.favorites.widget.FavoriteWidgetProvider

/**
 * False below API 26, where pinning is not available.
 */
val AppWidgetManager.isPinWidgetSupported: Boolean
  get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    this.isRequestPinAppWidgetSupported
  } else {
    false
  }

@RequiresApi(Build.VERSION_CODES.O)
fun AppWidgetManager.requestPinWidget(context: Context) {
  if (isPinWidgetSupported) {
    val componentName = ComponentName(context, FavoriteWidgetProvider::class.java)
    // No callback or extras are passed, so the app is not told whether the user pinned the widget.
    requestPinAppWidget(componentName, null, null)
  }
}
