/*
 * Applies the server's reply to an end-of-task status request. A successful response with result
 * code 0 marks taskStatus as Ended and hides the start and deassign controls. It then asks the
 * activity's view model to reload the conversation's tasks for this user, job and task, and
 * updates the status text and finger icons. An unsuccessful HTTP response or a transport failure
 * shows a toast.
 */
package com.dalmeren.hm.activity

import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.dalmeren.hm.R
import com.dalmeren.hm.model.TaskStatusRequestPause
import com.dalmeren.hm.model.TaskStatusResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * ProcessLocationOutCallback.kt
 *
 * Purpose: Handles the end (out) status callback from the server.
 */

class ProcessLocationOutCallback(
    private val request: TaskStatusRequestPause,
    private val activity: TaskConversationActivity,
    private val currentUserId: Int,
    private val jobId: Int,
    private val taskId: Int
) : Callback<TaskStatusResponse> {

    override fun onResponse(
        call: Call<TaskStatusResponse>,
        response: Response<TaskStatusResponse>
    ) {
        if (response.isSuccessful) {
            val res_code = response.body()?.result_code
            // Any code other than 0, including null from a missing body, leaves the screen as it
            // is.
            if (res_code == 0) {
                Log.d("Status", "status =  9 = $request")

                taskStatus = "Ended"
                startButton.visibility = View.GONE
                deassignButton.visibility = View.GONE
                // The IDs are passed as strings, so user 12, job 7 and task 3 become "12", "7" and
                // "3".
                activity.taskDetailsViewModel.fetchTasksForConversation(
                    userId = currentUserId.toString(),
                    jobId = jobId.toString(),
                    currentTaskId = taskId.toString(),
                )
                // Looks the status view up again from the activity's layout and stores it in the
                // shared reference before writing Ended.
                task_action_text = activity.findViewById<TextView>(R.id.task_action_text)
                task_action_text.text = "Ended"
                upFingerIcon.visibility = View.GONE
                downFingerIcon.visibility = View.VISIBLE
            }
        } else {
            Toast.makeText(activity.applicationContext, "Failed to get a response", Toast.LENGTH_LONG).show()
        }
    }

    override fun onFailure(call: Call<TaskStatusResponse>, t: Throwable) {
        Toast.makeText(activity.applicationContext, "Error: ${t.message}", Toast.LENGTH_LONG).show()
    }
}
