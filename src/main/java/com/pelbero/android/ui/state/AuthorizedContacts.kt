package com.pelbero.android.ui.state

import com.pelbero.android.network.ConversationDto
import com.pelbero.android.network.PublicUserDto

/** Collects the other participants of the given conversations as accepted contacts, one per user id, sorted by name. */
fun authorizedContacts(
    conversations: List<ConversationDto>,
    currentUserId: String,
): List<PublicUserDto> = conversations
    .flatMap { conversation ->
        conversation.participants
            .filter { it.user.id != currentUserId }
            .map { it.user.copy(relationshipStatus = "ACCEPTED", conversationId = conversation.id) }
    }
    .distinctBy { it.id }
    .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.displayName.ifBlank { it.username ?: "" } })
