/*
 * Switches the package-level views and the taskStatus string to the paused layout: the
 * pause-to-restart control and down-finger icon appear, while chat, start, deassign and the
 * up-finger icon are hidden.
 */
package com.dalmeren.hm.activity

import android.view.View

/**
 * ProcessLocationForPauseUiAction.kt
 *
 * Purpose: Updates the UI when the task is paused.
 */
object ProcessLocationForPauseUiAction : () -> Unit {
    override fun invoke() {
        pauseToRestart.visibility = View.VISIBLE
        chatLayout.visibility = View.GONE
        task_action_text.text = "Paused"
        taskStatus = "Paused"
        startButton.visibility = View.GONE
        deassignButton.visibility = View.GONE
        upFingerIcon.visibility = View.GONE
        downFingerIcon.visibility = View.VISIBLE
    }
}
