/*
 * Immutable value pairing a sender and recipient with a task id and attached files.
 */
package com.dalmeren.hm.model

data class ConversationData(
    val from: Sender,
    val taskId: Int,
    val to: To,
    val requestType: String,
    val createdDate: String,
    val signalId: String,
    val parentId: String,
    val listTaskConversationFiles: List<TaskConversationFile>
)
