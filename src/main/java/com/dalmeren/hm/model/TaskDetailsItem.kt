/*
 * Immutable record pairing a job card number and project id with activities.
 */
package com.dalmeren.hm.model

data class TaskDetailsItem(
    val jobCardNumber: String,
    val listAllActivity: List<AllActivity>,
    val projectId: Int,
    val result_code: Int,
    val result_text: String
)
