/*
 * Shows one-off feature tips anchored to a view. show() filters out the request, records a
 * persisted shown flag for one-time tips, and then buildTip() turns the TipType's title and colour
 * resources into a FeatureHint that follows its anchor. The AppPreferences flags are the only
 * state; each is written before the tip is built, so a tip counts as shown even if building or
 * showing it fails.
 */
package app.settings

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.Window
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import app.activity.AppPreferences
import app.res.R
import featurehint.FeatureHint

object TipPresenter {

    /**
     * Each constant pairs the tip's title text with its arrow (background) colour and text colour.
     */
    enum class TipType(@StringRes val titleRes: Int,
                       @ColorRes val backgroundColorRes: Int,
                       @ColorRes val textColorRes: Int) {
        ROUTE_REPORT         (R.string.sometimes_we_have_had,        R.color.amber,         R.color.grey6),
        ROUTE_REPORT_RESPONSE(R.string.sometimes_we_respond,         R.color.green_solid_2, R.color.grey6),
        PLANT_TREE_COMPLETE(R.string.plant_tree_complete_tip_title, R.color.amber, R.color.grey6),
        PLANT_TREE_FIRST_TIME(R.string.plant_tree_first_time_tip_title, R.color.amber, R.color.grey6),
        PLANT_TREE_VIEW_GUIDE_BOOK(R.string.plant_tree_view_guide_book_tip_title, R.color.amber, R.color.grey6),
        METRO_SWITCH(R.string.metro_switch_feature_cue_title, R.color.amber, R.color.grey6)
    }

    private fun buildTip(context: Context,
                         view: View,
                         window: Window,
                         type: TipType): FeatureHint {
        return FeatureHint.Builder(context, window, view)
                .setText2(context.resources.getString(type.titleRes))
                .setArrowColor2(context.resources.getColor(type.backgroundColorRes))
                .setTextColor2(context.resources.getColor(type.textColorRes))
                .setMoveWithAnchor(true)
                .build()
    }

    /**
     * window defaults to null and is then replaced by the activity's window.
     */
    fun show(activity: Activity,
             window: Window? = null, view: View?, type: TipType) {
        // No anchor, or the SettingsProvider holder reporting enabled, means no tip at all.
        if (view == null || SettingsProvider.Holder.get().isEnabled()) {
            return
        }

        // Four types are one-time: the first call sets the flag, later calls return early.
        // ROUTE_REPORT_RESPONSE and PLANT_TREE_COMPLETE fall to else and show on every call.
        when (type) {
            TipType.ROUTE_REPORT -> {
                if (AppPreferences.routeReportFeatureCueShowed)
                    return
                AppPreferences.routeReportFeatureCueShowed = true
            }
            TipType.PLANT_TREE_FIRST_TIME -> {
                if (AppPreferences.plantTreeFeatureCueShowed)
                    return
                AppPreferences.plantTreeFeatureCueShowed = true
            }
            TipType.PLANT_TREE_VIEW_GUIDE_BOOK -> {
                if (AppPreferences.plantTreeCheckIllustratedBookFeatureCueShowed)
                    return
                AppPreferences.plantTreeCheckIllustratedBookFeatureCueShowed = true
            }
            TipType.METRO_SWITCH -> {
                if (AppPreferences.metroSwitchFeatureCueShowed)
                    return
                AppPreferences.metroSwitchFeatureCueShowed = true
            }
            else -> {}
        }

        buildTip(activity, view, window ?: activity.window, type).show()
    }
}
