package com.quatador.mobile.client.android.abu.bus.loyalty.reminder

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import loyalty.reminder.ReminderComposables

/**
 * Debug screen ("List worker info" in settings) that hosts LoyaltyRemindersScreen.
 */
class LoyaltyRemindersActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = ReminderComposables.content)
    }
}
