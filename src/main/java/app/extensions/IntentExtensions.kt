/*
 * Helpers that start activities, open links and start foreground services without letting failures
 * reach the caller. Activity starts swallow any exception. Custom tabs fall back to an error toast
 * when the context is an activity. Foreground service starts are posted to the main thread, and
 * their failures go to CrashReporter.
 */
package app.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import app.crash.CrashReporter
import app.res.ResourceIds
import app.settings.SettingsHelper

/**
 * Any exception, such as no activity handling the intent, is dropped without logging.
 */
fun Context.startActivitySafely(intent: Intent) {
  try {
    startActivity(intent)
  } catch (e: Exception) {
    // Thrown if no Activity could be found to handle the Intent.
  }
}

/**
 * Starts [intent] from [context], as [startActivitySafely] does.
 */
fun launch(context: Context, intent: Intent) = context.startActivitySafely(intent)

fun Context.openUrl(url: Uri) = startActivitySafely(Intent(Intent.ACTION_VIEW, url))

fun Context.openUrl(url: String) {
  val uri = Uri.parse(url)
  openUrl(uri)
}

/**
 * The toolbar color defaults to the app's dark color from settings, and the page title is hidden
 * unless showTitle is true.
 */
fun Context.launchCustomTab(
  uri: Uri,
  toolbarColor: Int = SettingsHelper(this).appColorDarkValue,
  showTitle: Boolean = false
) {
  try {
    val customTabsIntent = CustomTabsIntent.Builder()
      .setShowTitle(showTitle)
      .setDefaultColorSchemeParams(
        CustomTabColorSchemeParams.Builder()
          .setToolbarColor(toolbarColor)
          .build()
      )
      .build()
    customTabsIntent.launchUrl(this, uri)
  } catch (exception: Exception) {
    showOpenLinkError()
    exception.printStackTrace()
  }
}

/**
 * Only an Activity context can show the toast; for any other context the error is only printed.
 */
private fun Context.showOpenLinkError() {
  (this as? Activity)?.apply { runOnUiThread { showLinkErrorToast(this) } }
}

private fun showLinkErrorToast(activity: Activity) = activity.showResource(ResourceIds.openLinkError)

fun Context.startForegroundServiceSafely(intent: Intent) {
  // Posting to the main looper means the service starts after this call returns, on the main
  // thread, whatever thread called it.
  Handler(Looper.getMainLooper()).post { startForegroundServiceNow(intent) }
}

private fun Context.startForegroundServiceNow(intent: Intent) {
  try {
    ContextCompat.startForegroundService(this, intent)
  } catch (e: Exception) {
    // Failures are reported to CrashReporter after a 500 ms delay instead of being thrown.
    CrashReporter.reportDelayed(e, CUSTOMTABS_SHOWOPENLINKERROR_DELAYMS)
  }
}

private const val CUSTOMTABS_SHOWOPENLINKERROR_DELAYMS = 500L
