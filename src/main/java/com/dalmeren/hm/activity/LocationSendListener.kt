/*
 * Completion listener for a location task. It stores the user, job and task ids, a time string,
 * remarks and the location client. When the task ends, it hands all of them to onLocationSend. The
 * ids keep their mixed types: jobId is an Int and taskId is a String.
 */
package com.dalmeren.hm.activity

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class LocationSendListener(private val activity: TaskConversationActivity,
                           private val currentUserId: Int,
                           private val jobId: Int,
                           private val taskId: String,
                           private val currentTime: String,
                           private val remarks: String,
                           private val client: FusedLocationProviderClient) : OnCompleteListener<Any?> {

    /**
     * Like LocationFetchListener plus remarks; fires on completion whatever the outcome, forwarding
     * remarks and the task to onLocationSend.
     */
    override fun onComplete(task: Task<Any?>) {
        TaskConversationActivity.onLocationSend(activity, currentUserId, jobId, taskId, currentTime, remarks, client, task)
    }
}
