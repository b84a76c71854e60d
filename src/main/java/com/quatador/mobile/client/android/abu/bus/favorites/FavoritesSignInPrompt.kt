/*
 * Decides when to show the AppWidgetSheet dialog, using two persisted AppPreferences flags and one
 * in-memory flag. showPromptForGroups shows the dialog once, the first time the user has at least
 * one favorite entry. showPromptIfNeeded can show it one more time, but only when no account is
 * active, the first prompt was already seen, and this process has not shown it yet. The in-memory
 * flag keeps the two prompts from both appearing in one session.
 */
package com.quatador.mobile.client.android.abu.bus.favorites

import android.content.Context
import androidx.fragment.app.FragmentManager
import app.activity.AppPreferences
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager

object FavoritesSignInPrompt {

    /**
     * Kept only in memory, so it is false again in a new process; it blocks showPromptIfNeeded
     * after showPromptForGroups has shown the dialog.
     */
    private var signInPromptShown = false

    /** Shows the prompt dialog */
    private fun showDialog(fragmentManager: FragmentManager) {
        AppWidgetSheet.newInstance().show(fragmentManager, null)
    }

    /** Shows the prompt dialog if needed when the user has favorites */
    fun showPromptForGroups(
        supportFragmentManager: FragmentManager,
        groups: List<FavoritesActivity.FavoriteStop>
    ) {
        // Counts entries across all groups. For example, groups holding 0 and 3 entries give 3, so
        // the method goes on; an empty list gives 0 and returns.
        val stopCount = groups.sumOf { it.group.entries.size }
        if (stopCount == 0) {
            return
        }

        if (!AppPreferences.haveSeenFavoriteWidgetPrompt) {
            showDialog(supportFragmentManager)
            AppPreferences.haveSeenFavoriteWidgetPrompt = true
            signInPromptShown = true
        }
    }

    /** Shows the prompt dialog if needed when there is no active account */
    fun showPromptIfNeeded(
        context: Context,
        fragmentManager: FragmentManager
    ) {
        val account =
            PhoenixAccountManager.getInstance(context).getActiveAccount(context)
        if (account == null) {
            // For example, the first prompt was seen in an earlier session, the second is unseen,
            // and no account is active: the dialog shows once, and the preference stops any
            // repeat.
            if (AppPreferences.haveSeenFavoriteWidgetPrompt &&
                !AppPreferences.haveSeenFavoriteWidgetPromptAfterEditFavorite &&
                !signInPromptShown
            ) {
                showDialog(fragmentManager)
                AppPreferences.haveSeenFavoriteWidgetPromptAfterEditFavorite = true
            }
        }
    }
}
