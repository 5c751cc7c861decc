package com.dalmeren.hm.activity

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class LocationStatusListener(private val activity: TaskConversationActivity,
                             private val index: Int,
                             private val count: Int,
                             private val name: String,
                             private val label: String,
                             private val text: String,
                             private val client: FusedLocationProviderClient) : OnCompleteListener<Any?> {

    /**
     * Same fields and argument order as LocationSendListener; a completed task of any outcome is
     * routed to onLocationStatus instead.
     */
    override fun onComplete(task: Task<Any?>) {
        TaskConversationActivity.onLocationStatus(activity, index, count, name, label, text, client, task)
    }
}
