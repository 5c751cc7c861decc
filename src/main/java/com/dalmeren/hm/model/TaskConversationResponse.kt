/*
 * Immutable values describing one task conversation reply.
 */
package com.dalmeren.hm.model

/**
 * Equality, hashCode and copy are generated from all eleven properties.
 */
data class TaskConversationResponse(
    val FCMUserId: String,
    val fileName: List<String>,
    val fromUser: String,
    val fromUserId: Int,
    val parentId: String,
    val result_code: Int,
    val result_text: String,
    val signalId: String,
    val taskId: Int,
    val toUser: String,
    val toUserId: Int
)
