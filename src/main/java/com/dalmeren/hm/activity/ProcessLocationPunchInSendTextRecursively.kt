package com.dalmeren.hm.activity

import android.content.Context

/**
 * ProcessLocationPunchInSendTextRecursively.kt
 *
 * Purpose: Processes the next text in the queue recursively.
 */
class ProcessLocationPunchInSendTextRecursively (
    private val index: Int,
    private val texts: List<String>,
    private val context: Context,
    private val taskId: Int,
    private val taskGiverId: Int,
    private val activity: TaskConversationActivity // Reference to TaskConversationActivity

) : (Any?) -> Unit {
    /**
     * The new message is ignored and only advances the queue: the text at index 0 leads to sending
     * index 1 next.
     */
    override fun invoke(newMessage: Any?) {
        // Send the next text in the list
        processLocationPunchInSendTextRecursively(
            texts, context, taskId, taskGiverId, activity, index + 1)
    }
}
