/*
 * Bundles a Froms value, project and task with many text fields, an integer status and image
 * attachments into one immutable value with generated equality and copy support.
 */
package com.dalmeren.hm.model

/**
 * Every field is required and non-null. Times, dates, readings and coordinates are plain strings,
 * so no format is checked here. The signature and photo fields each hold one ImageData, while the
 * remarks, observation, action and synopsis images are lists.
 */
data class TaskStatusRequestForEod (
    val from: Froms,
    val project: Project,
    val task: Tasks,
    val travelStartTime: String,
    val observation: String,
    val remarks: String,
    val actionTaken: String,
    val customerSignatureName: String,
    val mcModel: String,
    val status: Int,
    val taskcompletedDate: String,
    val hourMeterReading: String,
    val mcDescription: String,
    val currentAddress: String,
    val mcSrNo: String,
    val machineMake: String,
    val travelEndTime: String,
    val endDateLongitude: String,
    val signatures: ImageData,
    val photos: ImageData,
    val technicianSignatures: ImageData,
    val remarksImage: List<ImageData>,
    val observationImage: List<ImageData>,
    val actionTakenImage: List<ImageData>,

    val synopsis: String,
    val synopsisImage: List<ImageData>,

    val endDateLatitude: String,

    )
