/*
 * Builds a request with status value 8 from the user, job, task id and remarks when invoked, then
 * sends it asynchronously and leaves the reply to DeassignResponseCallback.
 */
package com.dalmeren.hm.activity

import com.dalmeren.hm.RetrofitClient
import com.dalmeren.hm.model.Froms
import com.dalmeren.hm.model.Project
import com.dalmeren.hm.model.TaskStatusRequestDeassign
import com.dalmeren.hm.model.Tasks

class DeassignRequestAction(
    private val currentUserId: Int,
    private val job_id: Int,
    private val task_id: String,
    private val remarks: String,
    private val activity: TaskConversationActivity
) : () -> Unit {

    override fun invoke() {
        val froms = Froms(currentUserId)
        val project = Project(job_id)
        // toInt throws NumberFormatException if task_id is not a whole number, and no request is
        // sent.
        val task = Tasks(task_id.toInt())

        val request = TaskStatusRequestDeassign(froms, project, task, 8, remarks)

        val call = RetrofitClient.getInstance().sendTaskStatusDeassign(request)
        call.enqueue(DeassignResponseCallback(request, activity))
    }
}
