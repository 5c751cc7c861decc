/*
 * Stateless singleton that puts the shared views into the hold state. It shows the resume control
 * and down icon, hides the chat, start, deassign and up icon views, and sets the status text and
 * value to "Hold".
 */
package com.dalmeren.hm.activity

import android.view.View

object HoldUiUpdate : () -> Unit {
    override fun invoke() {
        holdToResume.visibility = View.VISIBLE
        chatLayout.visibility = View.GONE
        task_action_text.text = "Hold"
        taskStatus = "Hold"
        startButton.visibility = View.GONE
        deassignButton.visibility = View.GONE
        upFingerIcon.visibility = View.GONE
        downFingerIcon.visibility = View.VISIBLE
    }
}
