/*
 * Reruns refreshActivitys(false), then reposts itself on the activity's handler every 15 seconds.
 */
package com.dalmeren.hm.activity

class ActivityRefreshTask(private val activity: TaskConversationActivity) : Runnable {

    override fun run() {
        activity.refreshActivitys(false)
        activity.handler.postDelayed(this, 15000)
    }
}
