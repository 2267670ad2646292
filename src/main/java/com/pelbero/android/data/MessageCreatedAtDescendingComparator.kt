/*
 * Orders messages newest first by passing createdAt to compareValues in swapped order.
 */
package com.pelbero.android.data

import com.pelbero.android.network.MessageDto

internal class MessageCreatedAtDescendingComparator : Comparator<MessageDto> {
    override fun compare(left: MessageDto, right: MessageDto): Int = compareValues(right.createdAt, left.createdAt)
}
