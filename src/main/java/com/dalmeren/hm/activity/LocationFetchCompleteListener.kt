package com.dalmeren.hm.activity

import android.content.Context
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class LocationFetchCompleteListener(private val activity: TaskConversationActivity,
                                    private val context: Context,
                                    private val fileType: String,
                                    private val remarks: String,
                                    private val currentUserName: String,
                                    private val callback: () -> Unit,
                                    private val client: FusedLocationProviderClient) : OnCompleteListener<Any?> {

    /**
     * Runs once the task finishes, whether it succeeded, failed or was cancelled; the task and the
     * callback are both forwarded untouched to onLocationFetchComplete.
     */
    override fun onComplete(task: Task<Any?>) {
        TaskConversationActivity.onLocationFetchComplete(activity, context, fileType, remarks, currentUserName, callback, client, task)
    }
}
