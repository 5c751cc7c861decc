/*
 * Groups a Froms value, project, task, an integer status and remarks into one immutable value.
 */
package com.dalmeren.hm.model

data class TaskStatusRequestDeassign (val from: Froms, val project: Project, val task: Tasks, val status: Int, val remarks: String)
