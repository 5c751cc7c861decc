/*
 * Applies the server's reply to a resume request to the screen. Only a successful HTTP response
 * whose body carries result code 0 moves the package-level views and the taskStatus string into
 * the restarted state. A nonzero or missing code shows a toast, and a transport failure shows the
 * error message.
 */
package com.dalmeren.hm.activity

import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.dalmeren.hm.R
import com.dalmeren.hm.model.TaskStatusRequestForResume
import com.dalmeren.hm.model.TaskStatusResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * ProcessLocationForRestartCallback.kt
 *
 * Purpose: Handles the restart (resume) status callback from the server.
 */
class ProcessLocationForRestartCallback(
    private val request: TaskStatusRequestForResume,
    private val taskName: String,
    private val activity: TaskConversationActivity
) : Callback<TaskStatusResponse> {

    override fun onResponse(
        call: Call<TaskStatusResponse>,
        response: Response<TaskStatusResponse>
    ) {
        if (response.isSuccessful) {
            Log.d("Status", "status =  4 = $request")
            val res_code = response.body()?.result_code
            // A null body gives a null code, which fails this check and falls through to the toast
            // in the else branch.
            if (res_code == 0) {
                chatLayout.visibility = View.GONE
                task_action_text.text = "Restart"
                taskStatus = "Restart"
                startButton.visibility = View.GONE
                deassignButton.visibility = View.GONE
                taskActionLayout.visibility = View.VISIBLE
                topJobDetailsLayout.visibility = View.GONE

                pauseToRestart.visibility = View.GONE
                topJobDetailsLayout.visibility = View.VISIBLE
                // Chat stays hidden only for a task named exactly "Travel Time", and the match is
                // case-sensitive; every other task name shows the chat.
                if (taskName == "Travel Time") {
                    chatLayout.visibility = View.GONE
                } else {
                    chatLayout.visibility = View.VISIBLE
                }
                // Rebinds the shared task_action_text reference to the view found in the
                // activity's current layout before Restart is written to it.
                task_action_text = activity.findViewById<TextView>(R.id.task_action_text)
                task_action_text.text = "Restart"
                upFingerIcon.visibility = View.GONE
                downFingerIcon.visibility = View.VISIBLE
                linearLayoutActionInfo.visibility = View.GONE
                // Re-enables the pause-to-restart button once the server has confirmed the resume
                // with code 0.
                pauseToRestartButton.isEnabled = true
            } else {
                Toast.makeText(activity.applicationContext, "Failed to get a response", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onFailure(call: Call<TaskStatusResponse>, t: Throwable) {
        Toast.makeText(activity.applicationContext, "Error: ${t.message}", Toast.LENGTH_LONG).show()
    }
}
