package com.dalmeren.hm.activity

import android.content.Context
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class LocationFetchCompleteListener(private val activity: TaskConversationActivity,
                                    private val context: Context,
                                    private val name: String,
                                    private val label: String,
                                    private val text: String,
                                    private val function: () -> Unit,
                                    private val client: FusedLocationProviderClient) : OnCompleteListener<Any?> {

    /**
     * Runs once the task finishes, whether it succeeded, failed or was cancelled; the task and the
     * function callback are both forwarded untouched to onLocationFetchComplete.
     */
    override fun onComplete(task: Task<Any?>) {
        TaskConversationActivity.onLocationFetchComplete(activity, context, name, label, text, function, client, task)
    }
}
