/*
 * Immutable record of one task conversation entry and its attached files.
 */
package com.dalmeren.hm.model

data class TaskConversationX(
    val fromId: String,
    val id: String,
    val listTaskConversationFiles: List<TaskConversationFiley>,
    val parentId: String,
    val signalId: String,
    val toId: String
)
