/*
 * Holds from, project, task and an integer status, with no location fields.
 */
package com.dalmeren.hm.model

data class TaskStatusRequestStart(
    val from: Froms,
    val project: Project,
    val task: Tasks,
    val status: Int
)
