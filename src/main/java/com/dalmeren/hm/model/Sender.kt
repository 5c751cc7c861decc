package com.dalmeren.hm.model

/**
 * The user who sends a conversation entry.
 */
data class Sender(
    val id: Int
)
