package com.dalmeren.hm.activity

import android.content.Context

/**
 * SendMultipleTextCompleteSendTextRecursively.kt
 *
 * Purpose: Processes the next text in the queue recursively.
 */
class SendMultipleTextCompleteSendTextRecursively(
    private val index: Int,
    private val texts: List<String>,
    private val context: Context,
    private val taskId: Int,
    private val taskGiverId: Int,
    private val activity: TaskConversationActivity // Reference to TaskConversationActivity

) : (Any?) -> Unit {

    override fun invoke(newMessage: Any?) {
        // The callback argument is unused; each completed send triggers the next text at index +
        // 1.
        sendMultipleTextCompleteSendTextRecursively(
            texts, context, taskId, taskGiverId,
            activity, index + 1
        )
    }
}
