/*
 * Renders a plain-text summary of both loyalty reminders. For each one it shows the stored display
 * count and the work the scheduler reports for its tag, read directly during composition.
 */
package loyalty.reminder

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.activity.AppPreferences

/**
 * Screen that shows the reminder display counts and the queued reminder work.
 */
@Composable
fun LoyaltyRemindersScreen() {
    ReminderScreenContent()
}

@Composable
private fun ReminderScreenContent() {
    val context = LocalContext.current
    val scheduler = ReminderScheduler.scheduler

    // Each work entry is printed as its id and state separated by a space. Entries are joined with
    // joinToString's default comma and space, and no work for the tag gives an empty line.
    val joinInfo = scheduler.getJoinWorkInfo(context)
        .joinToString { "${it.id} ${it.state}" }
    val checkInInfo = scheduler.getCheckInWorkInfo(context)
        .joinToString { "${it.id} ${it.state}" }

    // trimIndent strips the shared indentation, and the double quotes inside the template are
    // printed literally.
    Text(
        text = """
            "join"
            "display count" ${AppPreferences.loyaltyJoinNotificationSentCount}
            $joinInfo
            
            "checkIn"
            "display count" ${AppPreferences.loyaltyCheckInNotificationSentCount}
            $checkInInfo
        """.trimIndent(),
        modifier = Modifier.padding(12.dp)
    )
}
