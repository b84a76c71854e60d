/*
 * Declares Koin definitions tied to a SplashActivity scope, so each controller or presenter is
 * built once per scope and reused by later lookups in it. Most take one caller-supplied parameter,
 * and their other constructor arguments are resolved with get().
 */
package app.di2

import com.quatador.mobile.client.android.abu.bus.dashboard.DashboardPopupControl
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import app.dashboard.HomeAnalytics
import app.dashboard.Tracker
import app.dashboard2.BreakingNewsPresenter
import app.dashboard2.DashboardMenuController
import app.dashboard2.IconWallController
import app.dashboard2.QuickActionsBuilder
import app.dashboard2.WidgetCardController
import app.dashboard2.WidgetVisibilityController
import org.koin.dsl.module

val appModule = module {
    scope<SplashActivity> {
        // The instance is cached for the scope, so the LayoutConfig passed on the first lookup
        // fixes this controller and parameters passed on later lookups are ignored.
        scoped { (params: DashboardMenuController.LayoutConfig) ->
            DashboardMenuController(get(), get(), get(), params)
        }
        scoped { (params: BreakingNewsPresenter.BreakingNewsNavigator) ->
            BreakingNewsPresenter(get(), params)
        }
        scoped { (params: IconWallController.IconWallNavigator) ->
            IconWallController(get(), params)
        }
        scoped { (params: WidgetCardController.Params) ->
            WidgetCardController(get(), params)
        }
        scoped {
            QuickActionsBuilder(get())
        }
        scoped { (params: WidgetVisibilityController.Params) ->
            WidgetVisibilityController(get(), get(), params)
        }
        // Registered under the Tracker type, so lookups must ask for Tracker rather than
        // HomeAnalytics.
        scoped<Tracker> { HomeAnalytics() }
        scoped { (params: DashboardPopupControl.PopupHost) -> DashboardPopupControl(params) }
    }
}
