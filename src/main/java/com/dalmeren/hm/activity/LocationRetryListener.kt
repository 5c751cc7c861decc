/*
 * Completion listener with the same fields as LocationFetchListener. Its captured ids, time string
 * and client go to onLocationRetry together with the finished task.
 */
package com.dalmeren.hm.activity

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class LocationRetryListener(private val activity: TaskConversationActivity,
                            private val currentUserId: Int,
                            private val jobId: Int,
                            private val taskId: String,
                            private val currentTime: String,
                            private val client: FusedLocationProviderClient) : OnCompleteListener<Any?> {

    /**
     * Forwards the task whatever its outcome, so onLocationRetry must check whether it succeeded.
     */
    override fun onComplete(task: Task<Any?>) {
        TaskConversationActivity.onLocationRetry(activity, currentUserId, jobId, taskId, currentTime, client, task)
    }
}
