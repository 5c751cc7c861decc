/*
 * Completion listener for a location task. It holds the user, job and task ids and a time string
 * captured at creation. It passes them, with the client and the finished task, to
 * onLocationFetched.
 */
package com.dalmeren.hm.activity

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class LocationFetchListener(private val activity: TaskConversationActivity,
                            private val currentUserId: Int,
                            private val jobId: Int,
                            private val taskId: String,
                            private val currentTime: String,
                            private val client: FusedLocationProviderClient) : OnCompleteListener<Any?> {

    /**
     * There is no success check here, so a failed or cancelled task is forwarded too.
     */
    override fun onComplete(task: Task<Any?>) {
        TaskConversationActivity.onLocationFetched(activity, currentUserId, jobId, taskId, currentTime, client, task)
    }
}
