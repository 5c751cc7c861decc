/*
 * Callback that ignores its argument and continues sendTextRecursively at index + 1 with the same
 * texts, context and ids. For example, one built with index 2 resumes at 3.
 */
package com.dalmeren.hm.activity

import android.content.Context

class NextTextSender(private val index: Int,
                     private val texts: List<String>,
                     private val context: Context,
                     private val task_id: Int,
                     private val taskGiverId: Int,
                     private val activity: TaskConversationActivity) : (Any?) -> Unit {

    override fun invoke(newMessage: Any?) {
        TaskConversationActivity.sendTextRecursively(texts, context, task_id, taskGiverId, activity, index + 1)
    }
}
