/*
 * Request body assigning a project's task to a list of users.
 */
package com.dalmeren.hm.model

data class AssignTaskRequest(
    val fromId: String,
    val projectId: String,
    val taskId: String,
    val listUser: List<User>,
    val assignType: String
)
