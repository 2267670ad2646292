/*
 * Pure list transforms that apply server events to conversation and message lists. Each returns a
 * new list and leaves the input list unchanged. An id that matches nothing gives back a list with
 * the same content.
 */
package com.pelbero.android.ui.state

import com.pelbero.android.network.ConversationDto
import com.pelbero.android.network.MessageDto
import com.pelbero.android.network.ReactionUpdateDto

/**
 * Keeps the first conversation per id, so none is targeted twice.
 */
fun uniqueForwardTargets(targets: List<ConversationDto>): List<ConversationDto> =
    targets.distinctBy { it.id }

/**
 * Drops every conversation with this id; an unknown id leaves the content as it is.
 */
fun removeDeletedConversation(items: List<ConversationDto>, conversationId: String): List<ConversationDto> =
    items.filterNot { it.id == conversationId }

/**
 * Only the message named by the update gets the new reaction summary and my reaction. All other
 * messages pass through as the same objects.
 */
fun applyReactionUpdate(messages: List<MessageDto>, update: ReactionUpdateDto): List<MessageDto> =
    messages.map { candidate ->
        if (candidate.id != update.messageId) candidate
        else candidate.copy(reactionSummary = update.reactionSummary, myReaction = update.myReaction)
    }

/**
 * Applies a deletion the server has confirmed, where everyone chooses between removing the message
 * and blanking it.
 */
fun applyConfirmedDeletion(
    messages: List<MessageDto>,
    messageId: String,
    everyone: Boolean,
    deletedAt: String,
): List<MessageDto> {
    // Deleting only for me drops the message from the list.
    if (!everyone) return messages.filterNot { it.id == messageId }
    // Deleting for everyone keeps a blanked entry stamped with deletedAt, without reactions.
    return messages.map { candidate ->
        when {
            // The deleted message keeps its place and id, so the list order and any row keys stay
            // stable.
            candidate.id == messageId -> candidate.copy(
                text = null,
                deletedAt = deletedAt,
                reactionSummary = emptyList(),
                myReaction = null,
            )
            // Replies quoting the deleted message also lose the quoted text.
            candidate.replyToMessage?.id == messageId -> candidate.copy(
                replyToMessage = candidate.replyToMessage.copy(text = null, deletedAt = deletedAt),
            )
            else -> candidate
        }
    }
}
