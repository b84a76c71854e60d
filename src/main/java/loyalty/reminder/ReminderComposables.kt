/*
 * Holds the loyalty reminders screen as a composable lambda value.
 */
package loyalty.reminder

import androidx.compose.runtime.Composable

internal object ReminderComposables {
    val content: @Composable (() -> Unit) = {
        LoyaltyRemindersScreen()
    }
}
