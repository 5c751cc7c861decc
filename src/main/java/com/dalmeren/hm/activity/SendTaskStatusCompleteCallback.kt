/*
 * Retrofit callback for a task-status request. On an HTTP success with result_code 0, it hides
 * adminComplete and asks taskDetailsViewModel to refetch the conversation tasks for this user, job
 * and task. Every HTTP success shows the server's result_text in a toast, while HTTP errors and
 * transport failures each get their own toast.
 */
package com.dalmeren.hm.activity

import android.util.Log
import android.view.View
import android.widget.Toast
import com.dalmeren.hm.model.TaskStatusRequestStart
import com.dalmeren.hm.model.TaskStatusResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SendTaskStatusCompleteCallback(private val request:TaskStatusRequestStart,
                                     private val activity: TaskConversationActivity,
                                     private val currentUserId:Int,
                                     private val job_id:Int,
                                     private val task_id:String) : Callback<TaskStatusResponse> {

    override fun onResponse(call: Call<TaskStatusResponse>, response: Response<TaskStatusResponse>) {
        if (response.isSuccessful) {
            Log.d("Status", "status =  5 = $request")
            val progressResponse = response.body()
            // A null body makes result_code null, which is not 0, so no refresh happens and the
            // toast reads "Result: null".
            if (progressResponse?.result_code == 0){
                adminComplete.visibility = View.GONE
                // The ids go to the view model as strings; for example, user 7 and job 3 become
                // "7" and "3".
                activity.taskDetailsViewModel.fetchTasksForConversation(currentUserId.toString(),job_id.toString(),task_id)
            }
            Toast.makeText(activity.applicationContext, "Result: ${progressResponse?.result_text}", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(activity.applicationContext, "Failed to get a response", Toast.LENGTH_LONG).show()
        }
    }

    override fun onFailure(call: Call<TaskStatusResponse>, t: Throwable) {
        Toast.makeText(activity.applicationContext, "Error: ${t.message}", Toast.LENGTH_LONG).show()
    }
}
