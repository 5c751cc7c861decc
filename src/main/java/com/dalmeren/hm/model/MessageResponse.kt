/*
 * Wraps a list of TaskConversationX with an id, a result code and result text.
 */
package com.dalmeren.hm.model

data class MessageResponse(
    val id: Int,
    val listTaskConversation: List<TaskConversationX>,
    val result_code: Int,
    val result_text: String
)
