package com.dalmeren.hm.activity

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class LocationStatusListener(private val activity: TaskConversationActivity,
                             private val currentUserId: Int,
                             private val jobId: Int,
                             private val taskId: String,
                             private val currentTime: String,
                             private val taskName: String,
                             private val client: FusedLocationProviderClient) : OnCompleteListener<Any?> {

    /**
     * Same argument order as LocationSendListener, with taskName in place of remarks; a completed
     * task of any outcome is routed to onLocationStatus instead.
     */
    override fun onComplete(task: Task<Any?>) {
        TaskConversationActivity.onLocationStatus(activity, currentUserId, jobId, taskId, currentTime, taskName, client, task)
    }
}
