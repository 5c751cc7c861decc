/*
 * Retrofit callback for a task-assignment request. An accepted response swaps the assign layouts
 * for the task action and job detail layouts, then marks the activity assigned. Other outcomes log
 * and show a toast. HTTP errors show response.message(), and network failures show a fixed retry
 * message.
 */
package com.dalmeren.hm.activity

import android.util.Log
import android.view.View
import android.widget.Toast
import com.dalmeren.hm.model.ResponseData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TaskAssignCallback(
    private val taskName: String,
    private val activity: TaskConversationActivity
) : Callback<ResponseData> {

    override fun onResponse(call: Call<ResponseData>, response: Response<ResponseData>) {
        // The self-assign layout is hidden only once result_code 0 accepts the assignment, so a
        // rejected one keeps the button to try again.
        if (response.isSuccessful) {
            val responseData = response.body()
            Log.d("TaskAssign", "Response: $responseData")

            if (responseData != null && responseData.result_code == 0) {
                selfAssignLayout.visibility = View.GONE
                taskActionLayout.visibility = View.VISIBLE
                topJobDetailsLayout.visibility = View.GONE
                adminAssignLayout.visibility = View.GONE
                topJobDetailsLayout.visibility = View.VISIBLE
                // Only an exact "Travel Time" match hides the chat. Any other name, including a
                // different case, shows it.
                if (taskName == "Travel Time") {
                    chatLayout.visibility = View.GONE
                } else {
                    chatLayout.visibility = View.VISIBLE
                }
                // The flag is set before showStatus runs, so anything that call reads sees the
                // task as assigned.
                activity.isAssigned = true
                activity.showStatus()
            } else {
                // This branch is also reached with a null body, and then the toast text ends with
                // "null".
                Toast.makeText(activity, "Failed to assign task: ${responseData?.result_text}", Toast.LENGTH_SHORT).show()
            }
        } else {
            Log.e("TaskAssign", "Error response: ${response.message()}")
            Toast.makeText(activity, "Error: ${response.message()}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Retrofit calls this for transport or processing failures, not for HTTP error codes.
     */
    override fun onFailure(call: Call<ResponseData>, t: Throwable) {
        Log.e("TaskAssign", "Network failure: ${t.message}", t)
        Toast.makeText(activity, "Failed to assign task. Please try again.", Toast.LENGTH_SHORT).show()
    }
}
