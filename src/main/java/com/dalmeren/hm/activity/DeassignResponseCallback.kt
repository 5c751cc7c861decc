/*
 * Handles the server reply to the status-8 request. On an HTTP success whose body has result_code
 * 0, it hides the chat layout, sets the shared status text and value to draft, and replaces the
 * fragment container with a new JobCardActivityFragment. HTTP error statuses and transport
 * failures only show a toast.
 */
package com.dalmeren.hm.activity

import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.os.bundleOf
import com.dalmeren.hm.R
import com.dalmeren.hm.fragment.JobCardActivityFragment
import com.dalmeren.hm.model.TaskStatusRequestDeassign
import com.dalmeren.hm.model.TaskStatusResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeassignResponseCallback(
    private val request: TaskStatusRequestDeassign,
    private val activity: TaskConversationActivity
) : Callback<TaskStatusResponse> {

    override fun onResponse(call: Call<TaskStatusResponse>, response: Response<TaskStatusResponse>) {
        if (response.isSuccessful) {
            Log.d("Status", "status =  8 = $request")

            val responseBody = response.body()
            // A null body makes result_code null, which is not 0, so nothing changes and no
            // message is shown.
            if (responseBody?.result_code == 0) {
                chatLayout.visibility = View.GONE
                task_action_text.text = "draft"
                taskStatus = "draft"
                val fragmentManager = activity.supportFragmentManager
                fragmentManager.beginTransaction()

                val myFragment = JobCardActivityFragment()
                // The fragment gets the project id as a string, for example 42 becomes "42"; a
                // missing projectId extra becomes "0".
                myFragment.arguments = bundleOf("jobCardId" to activity.intent.getIntExtra("projectId", 0).toString())
                activity.supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, myFragment)
                    .commit()
            }
        } else {
            Toast.makeText(activity.applicationContext, "Failed to get a response", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Called when the call could not complete at all, such as a network error, rather than when
     * the server returns an error status.
     */
    override fun onFailure(call: Call<TaskStatusResponse>, t: Throwable) {
        Toast.makeText(activity.applicationContext, "Error: ${t.message}", Toast.LENGTH_LONG).show()
    }
}
