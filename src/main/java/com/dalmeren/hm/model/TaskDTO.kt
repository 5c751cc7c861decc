package com.dalmeren.hm.model

/**
 * The task an assignment answer speaks of.
 */
data class TaskDTO(
    val id: Int
)
