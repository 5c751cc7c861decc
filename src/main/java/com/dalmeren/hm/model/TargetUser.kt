package com.dalmeren.hm.model

/**
 * A user a call notification goes to.
 */
data class TargetUser(
    val id: String
)
