/*
 * Data holder pairing project, task and status with start time, coordinates and address.
 */
package com.dalmeren.hm.model

data class TaskStatusRequestForPunching(
    val from: Froms,
    val project: Project,
    val task: Tasks,
    val status: Int,
    val travelStartTime: String,
    val startDateLatitude: String,
    val startDateLongitude: String,
    val currentAddress: String,
)
