/*
 * Holds fixed, in-memory sample data: the signed-in user, five contacts, their chat previews, one
 * conversation's messages and two message requests, all built once on first access to the object.
 * Only search takes input, and it looks only among the five contacts behind the chat list, so it
 * never finds the current user or the request senders.
 */
package com.pelbero.android.data

import com.pelbero.android.model.ChatPreview
import com.pelbero.android.model.DeliveryState
import com.pelbero.android.model.Message
import com.pelbero.android.model.MessageRequest
import com.pelbero.android.model.User

/** Shared mock data source. */
object FakeChatRepository {
    /**
     * Sofia also uses the initials "SR", so initials alone do not tell users apart.
     */
    val currentUser = User("me", "Sam Rivera", "sam.rivera", "SR", "Hey there! I am using Charlo.")

    private val maya = User("maya", "Maya Chen", "maya.chen", "MC", "Designing something good", isOnline = true)
    private val omar = User("omar", "Omar Haddad", "omar.h", "OH", "At work")
    private val sofia = User("sofia", "Sofia Rossi", "sofia.r", "SR", "Exploring the city", isOnline = true)
    private val alex = User("alex", "Alex Morgan", "alex.m", "AM")
    private val priya = User("priya", "Priya Shah", "priya.s", "PS")

    /**
     * Each preview's id equals its contact's chatId. The texts that start with "You:" are the ones
     * that set deliveryState.
     */
    val chats = listOf(
        ChatPreview("maya", maya, "That sounds perfect — see you then!", "10:42", 2),
        ChatPreview("omar", omar, "You: I’ll send the notes tonight", "09:18", deliveryState = DeliveryState.Read),
        ChatPreview("sofia", sofia, "The photos turned out beautifully 📷", "Yesterday"),
        ChatPreview("alex", alex, "Can we move it to Friday?", "Tue", 1, true),
        ChatPreview("priya", priya, "You: Thanks for checking in", "Sun", deliveryState = DeliveryState.Delivered)
    )

    /**
     * Ids "1" to "5" and the time labels both increase, so the list is already oldest first. The
     * last text matches the preview for "maya".
     */
    val messages = listOf(
        Message("1", "Hey! Are we still on for coffee tomorrow?", "10:31", false),
        Message("2", "Absolutely. I found a quiet place near the park that looks great.", "10:34", true, DeliveryState.Read),
        Message("3", "Nice! Send me the location when you get a chance.", "10:37", false),
        Message("4", "Of course. How does 11:00 sound? I can get there a little early and grab us a table by the window.", "10:40", true, DeliveryState.Read),
        Message("5", "That sounds perfect — see you then!", "10:42", false)
    )

    /**
     * These senders are built inline and are absent from the contact list, so search cannot return
     * them.
     */
    val requests = listOf(
        MessageRequest("r1", User("leila", "Leila Noor", "leila.noor", "LN"), "Hi Sam, we met at the product meetup.", "2h"),
        MessageRequest("r2", User("daniel", "Daniel Kim", "daniel.k", "DK"), "Omar shared your username with me.", "1d")
    )

    fun search(chatId: String): User? = listOf(maya, omar, sofia, alex, priya)
        .firstOrNull { it.chatId.equals(chatId.trim().removePrefix("@"), ignoreCase = true) }
}
