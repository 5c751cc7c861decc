/*
 * Handles the server's reply to a pause status request. A successful HTTP response is only logged
 * together with the request, while an unsuccessful response or a transport failure shows a long
 * toast on the activity's application context.
 */
package com.dalmeren.hm.activity

import android.util.Log
import android.widget.Toast

import com.dalmeren.hm.model.TaskStatusRequest
import com.dalmeren.hm.model.TaskStatusResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * ProcessLocationForPauseCallback.kt
 *
 * Purpose: Handles the pause status callback from the server.
 */
class ProcessLocationForPauseCallback(
    private val request: TaskStatusRequest,
    private val activity: TaskConversationActivity
) : Callback<TaskStatusResponse> {

    override fun onResponse(
        call: Call<TaskStatusResponse>,
        response: Response<TaskStatusResponse>
    ) {
        if (response.isSuccessful) {
            Log.d("Status", "status =  3 = $request")
            val res_code = response.body()?.result_code
        } else {
            Toast.makeText(activity.applicationContext, "Failed to get a response", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Retrofit calls this when no usable response arrived, for example on a network error, and the
     * throwable's message is shown as it is.
     */
    override fun onFailure(call: Call<TaskStatusResponse>, t: Throwable) {
        Toast.makeText(activity.applicationContext, "Error: ${t.message}", Toast.LENGTH_LONG).show()
    }
}
