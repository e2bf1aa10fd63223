package com.renvatix.gnsslogger.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The entire UI comes from AppRoot through Compose, and no layout is inflated.
        setContent { AppRoot() }
    }

    private companion object {
        const val SCREEN_MAIN = "main"
        const val SCREEN_SESSIONS = "sessions"
        const val SCREEN_WAYPOINTS = "waypoints"
        const val SCREEN_SETTINGS = "settings"
        const val SCREEN_DETAIL = "detail"
    }
}
