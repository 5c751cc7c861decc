package com.dalmeren.hm.activity

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class LocationSendListener(private val activity: TaskConversationActivity,
                           private val index: Int,
                           private val count: Int,
                           private val name: String,
                           private val label: String,
                           private val text: String,
                           private val client: FusedLocationProviderClient) : OnCompleteListener<Any?> {

    /**
     * Like LocationFetchListener plus text; fires on completion whatever the outcome, forwarding
     * text and the task to onLocationSend.
     */
    override fun onComplete(task: Task<Any?>) {
        TaskConversationActivity.onLocationSend(activity, index, count, name, label, text, client, task)
    }
}
