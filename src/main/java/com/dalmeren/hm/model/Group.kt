package com.dalmeren.hm.model

/**
 * A group a user belongs to.
 */
data class Group(
    val id: Int,
    val groupName: String
)
