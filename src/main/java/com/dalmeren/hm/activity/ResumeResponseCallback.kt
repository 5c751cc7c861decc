/*
 * Applies the server reply to the resume request logged with status 2. On HTTP success with
 * result_code 0, it puts the shared views into the resumed state, sets chat visibility by task
 * name and records "2" as the activity's lastStatus. A non-zero code or null body shows the
 * server's result text, and HTTP errors or transport failures show a generic or exception toast.
 */
package com.dalmeren.hm.activity

import android.util.Log
import android.view.View
import android.widget.Toast
import com.dalmeren.hm.R
import com.dalmeren.hm.model.TaskStatusRequestForResume
import com.dalmeren.hm.model.TaskStatusResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResumeResponseCallback(
    private val request: TaskStatusRequestForResume,
    private val taskName: String,
    private val activity: TaskConversationActivity
) : Callback<TaskStatusResponse> {

    override fun onResponse(call: Call<TaskStatusResponse>, response: Response<TaskStatusResponse>) {
        if (response.isSuccessful) {
            Log.d("Status", "status =  2 = $request")

            val responseBody = response.body()
            // A null body gives a null result_code, which fails this check and falls to the
            // failure toast as "Failed: null".
            if (responseBody?.result_code == 0) {
                chatLayout.visibility = View.VISIBLE
                task_action_text.text = "Resume"
                taskStatus = "Resume"
                startButton.visibility = View.GONE
                deassignButton.visibility = View.GONE
                taskActionLayout.visibility = View.VISIBLE
                holdToResume.visibility = View.GONE

                // Travel Time tasks keep the chat hidden even though it was just made visible;
                // other tasks show it and hide the action info layout instead.
                if (taskName == "Travel Time") {
                    chatLayout.visibility = View.GONE
                } else {
                    chatLayout.visibility = View.VISIBLE
                    linearLayoutActionInfo.visibility = View.GONE
                }

                // Rebinds the shared task_action_text reference to the activity's view with this
                // id before its text is set.
                task_action_text = activity.findViewById(R.id.task_action_text)
                task_action_text.text = "Resume"
                upFingerIcon.visibility = View.GONE
                downFingerIcon.visibility = View.VISIBLE
                holdToResumeButton.isEnabled = true
                // lastStatus is set to the status this request was logged with, and only after the
                // server accepts the change.
                activity.lastStatus = "2"
            } else {
                Toast.makeText(
                    activity.applicationContext,
                    "Failed: ${responseBody?.result_text}",
                    Toast.LENGTH_LONG
                ).show()
            }
        } else {
            Toast.makeText(activity.applicationContext, "Failed to get a response", Toast.LENGTH_LONG).show()
        }
    }

    override fun onFailure(call: Call<TaskStatusResponse>, t: Throwable) {
        Toast.makeText(activity.applicationContext, "Error: ${t.message}", Toast.LENGTH_LONG).show()
    }
}
