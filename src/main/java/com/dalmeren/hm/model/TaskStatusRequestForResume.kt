/*
 * Carries project, task and status plus start time, start coordinates and address as strings.
 */
package com.dalmeren.hm.model

data class TaskStatusRequestForResume(
    val from: Froms,
    val project: Project,
    val task: Tasks,
    val status: Int,
    val travelStartTime: String,
    val startDateLatitude: String,
    val startDateLongitude: String,
    val currentAddress: String,
)
