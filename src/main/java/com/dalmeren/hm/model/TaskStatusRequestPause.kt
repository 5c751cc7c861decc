/*
 * Pairs project, task and status with travel end time, end coordinates and address.
 */
package com.dalmeren.hm.model

data class TaskStatusRequestPause(
    val from: Froms,
    val project: Project,
    val task: Tasks,
    val status: Int,
    val travelEndTime : String,
    val endDateLatitude: String,
    val endDateLongitude: String,
    val currentAddress: String
)
