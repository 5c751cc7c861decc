/*
 * Reports the outcome of the status-1 request with toasts. On HTTP success it shows the server's
 * result text, on an error status a generic message, and on a transport failure the exception
 * message.
 */
package com.dalmeren.hm.activity

import android.util.Log
import android.widget.Toast
import com.dalmeren.hm.model.TaskStatusRequest
import com.dalmeren.hm.model.TaskStatusResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HoldResponseCallback(
    private val request: TaskStatusRequest,
    private val activity: TaskConversationActivity
) : Callback<TaskStatusResponse> {

    override fun onResponse(call: Call<TaskStatusResponse>, response: Response<TaskStatusResponse>) {
        if (response.isSuccessful) {
            Log.d("Status", "status =  1 = $request")

            val responseBody = response.body()
            // result_code is not checked here, so any successful HTTP reply shows its text, and a
            // null body shows "Result: null".
            Toast.makeText(
                activity.applicationContext,
                "Result: ${responseBody?.result_text}",
                Toast.LENGTH_LONG
            ).show()
        } else {
            Toast.makeText(activity.applicationContext, "Failed to get a response", Toast.LENGTH_LONG).show()
        }
    }

    override fun onFailure(call: Call<TaskStatusResponse>, t: Throwable) {
        Toast.makeText(activity.applicationContext, "Error: ${t.message}", Toast.LENGTH_LONG).show()
    }
}
