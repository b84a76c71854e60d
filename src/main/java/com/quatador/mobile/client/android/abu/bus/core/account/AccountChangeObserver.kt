/*
 * Reacts to account login and logout events by resetting per-account state in a fixed order.
 * Favorites, route, bus and migration caches are cleared first for both event types. After that,
 * reminder and cookie-store work depends on which event arrived. Finally the stored tree id is
 * cleared, and the active account, read again at that point, is handed to the stop-dialog and
 * podcast helpers.
 */
package com.quatador.mobile.client.android.abu.bus.core.account

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.Observer
import app.activity.AppPreferences
import app.context.ContextHolder
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager.AccountEvent
import com.yahoo.mobile.client.share.logging.Log
import app.favorites.bus.FavoriteBusDelegates
import com.quatador.mobile.client.android.abu.bus.core.favorites.route.FavoriteRouteService
import favoritesstore.FavoritesPreference
import app.im.ImTagUnsubscriber
import app.api.MigrationStatusApi
import podcast.PodcastHelper
import loyalty.reminder.ReminderScheduler
import app.settings.StopDialogResult

@StabilityInferred(parameters = 1)
class AccountChangeObserver : Observer<AccountEvent> {
    override fun onChanged(accountEvent: AccountEvent) {
        when (accountEvent) {
            is AccountEvent.Login -> {
                Log.debug(TAG, "login as ${accountEvent.newUserName}")
                // On login, the current active account is looked up from the manager singleton and
                // passed to the IM tag unsubscriber; the lookup returns null if the account is
                // inactive.
                ImTagUnsubscriber.unsubscribeIMTags(PhoenixAccountManager.getInstance(ContextHolder.context).getActiveAccount(ContextHolder.context))
            }

            is AccountEvent.Logout -> {
                Log.debug(TAG, "logout")
            }
        }
        //clear caches first
        FavoritesPreference.instance.reset()
        FavoriteRouteService.reset()
        FavoriteBusDelegates.reset()
        MigrationStatusApi.reset()

        // Second branch on the same event, placed after the cache resets so the reminder and
        // cookie work runs against cleared favorites state.
        when (accountEvent) {
            is AccountEvent.Login -> {
                //clear/reschedule reminder
                ReminderScheduler.scheduler.refresh(ContextHolder.context)
                CookieStoreProvider.init()
            }

            is AccountEvent.Logout -> {
                //clear/reschedule reminder
                ReminderScheduler.scheduler.rescheduleCheckIn(ContextHolder.context)
                CookieStoreProvider.syncAndRegister()
            }
        }
        // Cleared on every event, login or logout alike.
        AppPreferences.latestCompletedTreeId = ""
        // Read after the event-specific work; getActiveAccount yields null after a logout or when
        // the stored account is not active, and both helpers receive that null.
        val activeAccount = PhoenixAccountManager.getInstance(ContextHolder.context).getActiveAccount(ContextHolder.context)
        StopDialogResult.updateAccount(activeAccount)


        /*
            Update podcast player account behavior
         */
        PodcastHelper.updateAccount(activeAccount)
    }

    companion object {
        private const val TAG = "BusAccountChangeObserver"
    }
}
