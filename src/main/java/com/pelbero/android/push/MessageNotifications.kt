/*
 * Posts message and reaction notifications on one high-importance channel and removes them again
 * per conversation. Before anything is shown, a per-key claim stored in shared preferences stops a
 * repeated push for the same message id or reaction key from posting twice. post also records each
 * message id under its conversation, which lets cancelConversation cancel them later using the
 * same tag and id it built. On Android 8 and later, createChannel has to run before posting,
 * because notifications sent to a channel that doesn't exist are not shown.
 */
package com.pelbero.android.push

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.pelbero.android.MainActivity
import com.pelbero.android.R

object MessageNotifications {
    /**
     * Android keeps a channel's importance and sound fixed once it is created, so changing them in
     * code requires a new channel id.
     */
    const val CHANNEL = "messages_v2"
    /**
     * Preferences file that maps each claimed key to the time of its claim in milliseconds.
     */
    private const val PREFS = "message_notification_ownership"
    /**
     * Preferences file that maps a conversation id to the set of message ids posted for it.
     */
    private const val CONVERSATION_PREFS = "message_notifications_by_conversation"

    /**
     * Creating a channel whose id already exists does not reset the settings the user has changed
     * for it.
     */
    fun createChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL, context.getString(R.string.message_channel_name), NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.message_channel_description)
            setSound(
                Settings.System.DEFAULT_NOTIFICATION_URI,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            enableVibration(true)
        }
        manager.createNotificationChannel(channel)
    }

    fun post(
        context: Context,
        messageId: String,
        conversationId: String,
        senderId: String,
        senderName: String,
        activeConversation: String?
    ): Boolean {
        // Returns false without posting if the conversation is currently open or if this messageId
        // was claimed earlier.
        if (activeConversation == conversationId || !claim(context, messageId)) return false
        // From Android 13 on, posting requires the runtime POST_NOTIFICATIONS grant; without it
        // the method returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra("conversationId", conversationId)
            putExtra("senderId", senderId)
            putExtra("senderName", senderName)
            // If MainActivity is already on top, this flag pair delivers the intent to that
            // instance instead of starting a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Extras don't count when PendingIntents are matched, so the request code keeps one
        // message's tap intent from being overwritten by another's under FLAG_UPDATE_CURRENT. Two
        // ids with the same hash would share one.
        val tap = PendingIntent.getActivity(
            context, messageId.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Tag and id are per message, so each message gets its own notification.
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(senderName)
            .setContentText(context.getString(R.string.new_message))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(tap)
            .build()
        // cancelConversation rebuilds this same tag and id pair to cancel the notification.
        NotificationManagerCompat.from(context).notify("message:$messageId", messageId.hashCode(), notification)
        val prefs = context.getSharedPreferences(CONVERSATION_PREFS, Context.MODE_PRIVATE)
        // The stored set is copied rather than changed in place. For example, {"m1"} + "m2" gives
        // {"m1","m2"}, and adding "m1" again leaves the set unchanged.
        val current = prefs.getStringSet(conversationId, emptySet()).orEmpty()
        prefs.edit().putStringSet(conversationId, current + messageId).apply()
        return true
    }

    fun postReaction(
        context: Context,
        messageId: String,
        conversationId: String,
        reactorId: String,
        reactorName: String,
        emoji: String,
        reactionKey: String,
        activeConversation: String?
    ): Boolean {
        // The prefix keeps reaction claims separate from message ids in the same store. A
        // reactionKey of "m1" claims "reaction:m1", not "m1".
        val claimKey = "reaction:$reactionKey"
        if (activeConversation == conversationId || !claim(context, claimKey)) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        val intent = Intent(context, MainActivity::class.java).apply {
            putExtra("conversationId", conversationId)
            putExtra("senderId", reactorId)
            putExtra("senderName", reactorName)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val tap = PendingIntent.getActivity(
            context, reactionKey.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(reactorName)
            .setContentText("$reactorName reacted $emoji to your message")
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(tap)
            .build()
        // Reaction notifications are not recorded per conversation, so cancelConversation leaves
        // them in place.
        NotificationManagerCompat.from(context)
            .notify("reaction:$reactionKey", reactionKey.hashCode(), notification)
        return true
    }

    /**
     * For an unknown conversation the set is empty, so nothing is cancelled and the remove does
     * nothing.
     */
    fun cancelConversation(context: Context, conversationId: String) {
        val prefs = context.getSharedPreferences(CONVERSATION_PREFS, Context.MODE_PRIVATE)
        prefs.getStringSet(conversationId, emptySet()).orEmpty().forEach { messageId ->
            NotificationManagerCompat.from(context).cancel("message:$messageId", messageId.hashCode())
        }
        prefs.edit().remove(conversationId).apply()
    }

    /**
     * Check then write: the first call for a key returns true and later calls return false. Only
     * the key's presence is checked, never the stored time, and nothing here removes entries.
     * apply writes to disk later, but the new entry is visible to the next contains call right
     * away.
     */
    private fun claim(context: Context, key: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.contains(key)) return false
        prefs.edit().putLong(key, System.currentTimeMillis()).apply()
        return true
    }
}
