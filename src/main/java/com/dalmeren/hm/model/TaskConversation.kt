/*
 * Immutable record that ties a Task to its from and to values, a list of TaskConversationFiles and
 * several string identifiers.
 */
package com.dalmeren.hm.model

data class TaskConversation(
    val createdDate: String,
    val from: Fromss,
    val listTaskConversationFiles: List<TaskConversationFiles>,
    val parentId: String,
    val requestType: String,
    val signalId: String,
    val task: Task,
    val to: Tos
)
