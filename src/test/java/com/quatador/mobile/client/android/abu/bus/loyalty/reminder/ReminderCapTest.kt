/*
 * Checks that ReminderScheduler schedules nothing in three cases: the join reminder already sent
 * three times, the loyalty-plant notification switch off, and every tree planted. It borrows the
 * server start, the startup provider and the remote-config wait from LoyaltyPlantProgramTest and
 * ReminderTest. Unlike ReminderTest, it does not call WorkManager.initialize itself.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.reminder

import app.activity.AppPreferences
import app.settings.SettingsHelper
import com.quatador.mobile.client.android.abu.bus.loyalty.program.LoyaltyPlantProgramTest
import loyalty.reminder.ReminderScheduler
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** When no reminder is scheduled (a class of its own: WorkManager keeps the first application of its process). */
@RunWith(RobolectricTestRunner::class)
class ReminderCapTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            ReminderTest.servers()
        }
    }

    @Test
    fun noReminderIsScheduledPastTheCapWithTheSwitchOffOrOnceEveryTreeIsPlanted() {
        val app = RuntimeEnvironment.getApplication()
        // Runs before the config wait so the startup initializers are in place first.
        LoyaltyPlantProgramTest.startUp(app)
        ReminderTest.configFetched(app)
        val scheduler = ReminderScheduler.scheduler
        // A sent count of three is the cap, so refresh must leave no join work.
        AppPreferences.loyaltyJoinNotificationSentCount = 3
        scheduler.refresh(app)
        assertTrue(scheduler.getJoinWorkInfo(app).isEmpty())

        // At two the count is under the cap again, so only the switch turned off keeps the join
        // reminder unscheduled.
        AppPreferences.loyaltyJoinNotificationSentCount = 2
        SettingsHelper(app).setNotificationLoyaltyPlant(false)
        scheduler.refresh(app)
        assertTrue(scheduler.getJoinWorkInfo(app).isEmpty())

        SettingsHelper(app).setNotificationLoyaltyPlant(true)
        // With the switch back on, the all-planted flag alone must keep the check-in reminder from
        // being scheduled.
        AppPreferences.plantTreeAllDone = true
        scheduler.enableReminders(app)
        assertTrue(scheduler.getCheckInWorkInfo(app).isEmpty())
    }
}
