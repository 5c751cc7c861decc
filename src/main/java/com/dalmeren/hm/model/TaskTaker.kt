/*
 * Holds read-only details for one user: id, name, current and last status, and latest times.
 */
package com.dalmeren.hm.model

data class TaskTaker(
    val status: String,
    val lastStatus: String,
    val userId: String,
    val userName: String,
    val isClick: Int,
    val lastEndTime: String,
    val lastEodDate: String
)
