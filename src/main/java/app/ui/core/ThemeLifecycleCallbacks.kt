/*
 * Activity lifecycle hook that applies user settings when an activity is created. For BaseActivity
 * instances it picks a theme style from the font size setting, applies it, and colors the status
 * bar from the dark app color setting. Activities of other types are left untouched, and the other
 * lifecycle callbacks do nothing.
 */
package app.ui.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.WindowManager
import app.activity2.BaseActivity
import app.res.ThemeStyleIds
import app.settings.SettingsHelper

class ThemeLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

  private fun Activity.toThemedActivity(): BaseActivity? = this as? BaseActivity

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    val baseActivity = activity.toThemedActivity() ?: return

    val settings = SettingsHelper(baseActivity)

    // The when has no else branch, so any FontSize value added later must be mapped here before
    // this compiles.
    val themeId: Int = when (settings.fontSizeValue) {
      SettingsHelper.FontSize.Large -> ThemeStyleIds.largeFontTheme
      SettingsHelper.FontSize.Huge -> ThemeStyleIds.hugeFontTheme
      SettingsHelper.FontSize.Normal -> ThemeStyleIds.normalFontTheme
    }

    activity.setTheme(themeId)

    activity.window.apply {
      // This flag lets the window paint the status bar background, which statusBarColor needs in
      // order to take effect.
      addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
      statusBarColor = settings.appColorDarkValue
    }
  }

  override fun onActivityStarted(activity: Activity) {
  }

  override fun onActivityResumed(activity: Activity) {
  }

  override fun onActivityPaused(activity: Activity) {
  }

  override fun onActivityStopped(activity: Activity) {
  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
  }

  override fun onActivityDestroyed(activity: Activity) {
  }
}
