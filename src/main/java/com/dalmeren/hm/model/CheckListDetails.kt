/*
 * Full checklist record that ties a task and project to their services, advice images, entry date,
 * reading, and both the client and technician signatures.
 */
package com.dalmeren.hm.model

data class CheckListDetails(
    val adviceImage: List<AdviceImage>,
    val checklistEntryDate: String,
    val clientName: String,
    val clientSignatures: ClientSignatures,
    val from: FromCheckList,
    val hmReading: String,
    val project: ProjectCheckList,
    val servicelist: List<Servicelist>,
    val task: TaskCheckList,
    val technicianSignatures: TechnicianSignatures
)
