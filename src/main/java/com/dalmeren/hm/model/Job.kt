/*
 * Holds one job entry, where endTime is the only nullable field.
 */
package com.dalmeren.hm.model

data class Job(
    val taskActivity: String,
    val oracleProjectId: String,
    val startTime: String,
    val id: Int,
    val endTime: String?,
    val projectId: Int,
    val taskId: Int
)
