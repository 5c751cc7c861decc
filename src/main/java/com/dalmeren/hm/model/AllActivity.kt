/*
 * Immutable record of one task activity, with its giver, status, type and list of takers.
 */
package com.dalmeren.hm.model

/**
 * Every field is a string except the integer isClick and the takers list, so equality and copy
 * compare these values field by field.
 */
data class AllActivity(
    val estimatedTravelHours: String,
    val isGroupTask: String,
    val listTaskTaker: List<TaskTaker>,
    val taskActivity: String,
    val taskGiverId: String,
    val taskGiverName: String,
    val isClick: Int,
    val assignType: String,
    val taskId: String,
    val taskName: String,
    val taskStatus: String,
    val task_to: String
)
