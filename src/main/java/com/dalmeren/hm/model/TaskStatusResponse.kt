/*
 * Carries one task's status record as read-only values: start and end coordinates, dates, notes,
 * signatures, a photo, and a result code with its text.
 */
package com.dalmeren.hm.model

/**
 * Coordinates and dates are plain strings and no field is nullable, so parsing and empty checks
 * fall to the callers.
 */
data class TaskStatusResponse(
    val signature: String,
    val endDateLatitude: String,
    val observation: String,
    val photo: String,
    val startDateLongitude: String,
    val synopsis: String,
    val taskcompletedDate: String,
    val fromId: Int,
    val startDateLatitude: String,
    val actionTaken: String,
    val createdDate: String,
    val result_text: String,
    val technicianSignature: String,
    val endDateLongitude: String,
    val result_code: Int,
    val projectId: Int,
    val remarks: String,
    val taskId: Int
)
