/*
 * Forwards the notification extras conversationId, senderId and senderName to the app container,
 * both on launch and for each new intent. It then hosts the Compose UI, themed by the container's
 * dark mode value.
 */
package com.pelbero.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import com.pelbero.android.navigation.ClearChatApp
import com.pelbero.android.ui.theme.ClearChatTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as ClearChatApplication).container.openNotification(
            conversationId = intent.getStringExtra("conversationId"),
            senderId = intent.getStringExtra("senderId"),
            senderName = intent.getStringExtra("senderName"),
        )
        enableEdgeToEdge()
        val darkMode = (application as ClearChatApplication).container.darkMode
        setContent {
            ClearChatTheme(darkTheme = darkMode.value) {
                ClearChatApp()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent instead of the launch intent.
        // The extras are null when the intent did not come from a notification.
        setIntent(intent)
        (application as ClearChatApplication).container.openNotification(
            conversationId = intent.getStringExtra("conversationId"),
            senderId = intent.getStringExtra("senderId"),
            senderName = intent.getStringExtra("senderName"),
        )
    }
}
