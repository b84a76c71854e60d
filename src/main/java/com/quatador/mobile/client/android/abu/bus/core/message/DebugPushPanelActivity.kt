package com.quatador.mobile.client.android.abu.bus.core.message

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import app.debug.push.DebugPushPanelScreen

/**
 * Debug screen ("Push Debug Panel" in settings) that hosts DebugPushPanelScreen.
 */
class DebugPushPanelActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { DebugPushPanelScreen() }
    }
}
