/*
 * Click listener that forwards its captured user, task, job, label and message values, plus the
 * clicked view, to onTaskActionClick.
 */
package com.dalmeren.hm.activity

import android.view.View

class TaskActionClickListener(
    private val currentUserId: Int,
    private val taskId: String,
    private val activity: TaskConversationActivity,
    private val jobId: Int,
    private val label: String,
    private val message: String
) : View.OnClickListener {

    override fun onClick(view: View) {
        TaskConversationActivity.onTaskActionClick(currentUserId, taskId, activity, jobId, label, message, view)
    }
}
