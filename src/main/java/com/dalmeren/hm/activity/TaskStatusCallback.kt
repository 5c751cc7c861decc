/*
 * Handles Retrofit replies to task-status posts from two screens. TaskStatusCallback treats an EOD
 * report as done only on an HTTP success with result_code 0, and then returns a result to the
 * caller and closes. PunchInStatusCallback makes the same check for a punch-in from
 * TaskConversationActivity, then switches the visible controls to the started state and reloads
 * the conversation through the activity's view model.
 */
package com.dalmeren.hm.activity

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Toast
import com.dalmeren.hm.R
import com.dalmeren.hm.model.TaskStatusRequestForPunching
import com.dalmeren.hm.model.TaskStatusResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TaskStatusCallback(private val activity: EodActivity) : Callback<TaskStatusResponse> {

    override fun onResponse(call: Call<TaskStatusResponse>, response: Response<TaskStatusResponse>) {
        if (response.isSuccessful) {
            val responseBody = response.body()
            // A result_code of 0 counts as success: show the server text, return RESULT_OK with a
            // result_message extra, and close. Other codes or an empty body say the report failed,
            // with the server's reason, and leave the screen open.
            if (responseBody != null && responseBody.result_code == 0) {
                Toast.makeText(activity, responseBody.result_text, Toast.LENGTH_LONG).show()
                val resultIntent = Intent().apply {
                    putExtra("result_message", "eod completed")
                }
                activity.setResult(Activity.RESULT_OK, resultIntent)
                activity.finish()
            } else {
                Toast.makeText(activity.applicationContext, "Failed to submit EOD: ${responseBody?.result_text}", Toast.LENGTH_LONG).show()
            }
        } else {
            // An HTTP error status is only logged; no toast is shown and the screen stays open.
            Log.e("API Error", response.errorBody()?.string() ?: "")
        }
    }

    override fun onFailure(call: Call<TaskStatusResponse>, t: Throwable) {
        // A null message logs as an empty string, while the toast shows it as "null".
        Log.e("API Failure", t.message ?: "")
        Toast.makeText(activity.applicationContext, "Error: ${t.message}", Toast.LENGTH_LONG).show()
    }
}

/**
 * The punch-in (status 7) reply of TaskConversationActivity.
 */
class PunchInStatusCallback(
    private val request: TaskStatusRequestForPunching,
    private val activity: TaskConversationActivity,
    private val currentUserId: Int,
    private val job_id: Int,
    private val task_id: Int
) : Callback<TaskStatusResponse> {

    /**
     * Only an HTTP success with result_code 0 changes the screen. A success with another code, or
     * an empty body, leaves everything as it was with no message.
     */
    override fun onResponse(call: Call<TaskStatusResponse>, response: Response<TaskStatusResponse>) {
        if (response.isSuccessful) {
            Log.d("Status","status =  7 = " +request)
            val responseBody = response.body()
            if (responseBody != null && responseBody.result_code == 0) {
                taskStatus = "Started"
                startButton.visibility = View.GONE
                deassignButton.visibility = View.GONE
                // The ids go to the view model as text, e.g. job 12 becomes "12".
                activity.taskDetailsViewModel.fetchTasksForConversation(currentUserId.toString(), job_id.toString(),task_id.toString())
                // The view is looked up on the activity again on each successful reply.
                task_action_text = activity.findViewById(R.id.task_action_text)
                task_action_text.text = "Started"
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
