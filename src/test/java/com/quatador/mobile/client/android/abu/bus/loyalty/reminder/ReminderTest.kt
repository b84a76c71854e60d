package com.quatador.mobile.client.android.abu.bus.loyalty.reminder

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import app.activity.AppPreferences
import app.remoteconfig.RemoteConfig
import app.res.ResourceIds
import com.quatador.mobile.client.android.abu.bus.loyalty.program.LoyaltyPlantProgramActivity
import com.quatador.mobile.client.android.abu.bus.loyalty.program.LoyaltyPlantProgramTest
import androidx.work.Configuration
import androidx.work.WorkManager
import java.time.Duration
import loyalty.reminder.ReminderScheduler
import loyalty.reminder.ReminderType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The programme's reminders, scheduled through WorkManager as the remote config (served) and the settings switch allow. */
@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app get() = RuntimeEnvironment.getApplication()

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            LoyaltyPlantProgramTest.servers()
        }

        /** The application's start fetches the remote config, which turns the reminders on. */
        fun configFetched(app: Application) {
            val deadline = System.currentTimeMillis() + 20_000
            while (!RemoteConfig.isLoyaltyPlantReminderEnabled && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertTrue(RemoteConfig.isLoyaltyPlantReminderEnabled)
        }
    }

    /** WorkManager's clock, which the test moves on. */
    private var later = 0L

    /** WorkManager as its start-up initializer starts it, but with the test's clock. */
    @Before
    fun setUp() {
        WorkManager.initialize(app, Configuration.Builder().setClock { System.currentTimeMillis() + later }.build())
        configFetched(app)
    }

    @Test
    fun theJoinReminderRunsWhenDueAndItsNotificationOpensTheProgramme() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // as the account observer on a sign-in, for a rider who has not checked in
        ReminderScheduler.scheduler.refresh(app)
        assertEquals(1, ReminderScheduler.scheduler.getJoinWorkInfo(app).size)

        // the reminder's delay (the remote config's refresh interval) passes and WorkManager runs it
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val delay = ReminderScheduler.scheduler.getJoinWorkInfo(app).single().initialDelayMillis
        later = delay
        val deadline = System.currentTimeMillis() + 30_000
        while ((shadowOf(manager).allNotifications.isEmpty() || AppPreferences.loyaltyJoinNotificationSentCount == 0)
            && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay))
            Thread.sleep(20)
        }
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(ReminderType.Join.workTag.tag).get().toString(),
            shadowOf(manager).allNotifications.isNotEmpty())
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals(app.getString(ResourceIds.joinReminderTitle), shadowOf(notification).contentTitle)
        // each reminder shown is counted, up to the cap of three
        assertTrue(AppPreferences.loyaltyJoinNotificationSentCount in 1..3)

        // tapped: the programme opens with the tree's description asked for
        val opened = LoyaltyPlantProgramTest.openProgramme(shadowOf(notification.contentIntent).savedIntent).get()
        assertEquals(LoyaltyPlantProgramActivity.Action.ShowInfo.name, opened.intent.data?.getQueryParameter("action"))
    }
}
