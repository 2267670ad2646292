/*
 * Groups a batch's ids into two lists, successIds and failedIds.
 */
package com.pelbero.android.ui.state

data class ForwardBatchResult(
    val successIds: List<String>,
    val failedIds: List<String>,
)
