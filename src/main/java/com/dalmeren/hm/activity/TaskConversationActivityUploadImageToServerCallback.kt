/*
 * Handles the reply to the first stage of a photo or video upload, whose body is taken as the
 * stored file name. On success that name goes to uploadVideoToAPIs when type is "video" and to
 * uploadImageToAPI for any other type. Every outcome hides the shared progressBar and clears
 * isUploadInProgress; errors are logged, and a network failure also toasts.
 */
package com.dalmeren.hm.activity

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TaskConversationActivityUploadImageToServerCallback(
    private val startTime: Long,
    private val type: String,
    private val activity: TaskConversationActivity,
    private val context: Context
) : Callback<String> {

    override fun onResponse(call: Call<String>, response: Response<String>) {
        progressBar.visibility = View.GONE

        val endTime = System.currentTimeMillis()
        val duration = endTime - startTime
        Log.i("Upload Duration", "API call took $duration ms")
        if (response.isSuccessful) {
            val responseBody = response.body()
            // type is the one uploadToServer received, "video" or "image".
            if (type == "video") {
                isUploadInProgress = false
                activity.uploadVideoToAPIs(context,responseBody.toString())
            } else {
                isUploadInProgress = false
                activity.uploadImageToAPI(context,responseBody.toString())
            }
        } else {
            isUploadInProgress = false
            val errorBody = response.errorBody()
            if (errorBody != null) {
                val errorResponse = errorBody.string()
                Log.e("Upload Error", errorResponse)
            } else {
                Log.e("Upload Error", "Failed to upload image")
            }
        }
    }

    override fun onFailure(call: Call<String>, t: Throwable) {
        progressBar.visibility = View.GONE
        isUploadInProgress=false
        val endTime = System.currentTimeMillis()
        val duration = endTime - startTime
        Log.i("Upload Duration", "API call took $duration ms")
        Log.e("Upload Failure", t.message.toString())
        Toast.makeText(context, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
    }
}
