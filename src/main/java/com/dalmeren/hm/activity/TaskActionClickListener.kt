package com.dalmeren.hm.activity

import android.view.View

/**
 * Binds one task action's values so a click forwards them to
 * TaskConversationActivity.onTaskActionClick.
 */
class TaskActionClickListener(
    private val index: Int,
    private val name: String,
    private val activity: TaskConversationActivity,
    private val jobId: Int,
    private val label: String,
    private val message: String
) : View.OnClickListener {

    override fun onClick(view: View) {
        TaskConversationActivity.onTaskActionClick(index, name, activity, jobId, label, message, view)
    }
}
