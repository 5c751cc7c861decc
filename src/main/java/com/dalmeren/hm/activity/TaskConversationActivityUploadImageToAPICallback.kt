/*
 * Handles the reply to the second stage of an image upload, which enters the stored file name into
 * the conversation. On success each name the server returns becomes an "image" row appended to the
 * shared messageAdapter and scrolled into view. An HTTP error toasts and logs the error body, and
 * a network failure toasts and logs. Every outcome hides the shared progressBar and logs the time
 * since startTime.
 */
package com.dalmeren.hm.activity

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast

import com.dalmeren.hm.model.TaskConversationFiley
import com.dalmeren.hm.model.TaskConversationResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TaskConversationActivityUploadImageToAPICallback(
    private val startTime: Long,
    private val context: Context,
    private val createdDate: String,
    private val currentUserId: Int,
    private val signalId: String
) : Callback<TaskConversationResponse> {

    override fun onResponse(call: Call<TaskConversationResponse>, response: Response<TaskConversationResponse>) {
        progressBar.visibility = View.GONE

        val endTime = System.currentTimeMillis()
        val duration = endTime - startTime
        Log.i("Upload Duration", "API call took $duration ms")
        if (response.isSuccessful) {
            val responseBody = response.body()
            // A null body or name list adds no row; each row carries an empty message id, this
            // user in both user fields, createdDate and the request's signalId.
            responseBody?.fileName?.forEach { filename ->
                val messageId = ""
                val conversation = TaskConversationFiley(createdDate,messageId,"image",filename,"user",currentUserId,"uploaded",0,signalId,currentUserId,false)
                messageAdapter.addItem(conversation)
                messageRecyclerView.scrollToPosition(messageAdapter.itemCount - 1)
            }
        } else {
            Toast.makeText(context, "Failed to upload image", Toast.LENGTH_SHORT).show()
            val errorBody = response.errorBody()
            if (errorBody != null) {
                val errorResponse = errorBody.string()
                Log.e("Error Response", errorResponse)
            }
        }
    }

    override fun onFailure(call: Call<TaskConversationResponse>, t: Throwable) {
        progressBar.visibility = View.GONE
        val endTime = System.currentTimeMillis()
        val duration = endTime - startTime
        Log.i("Upload Duration", "API call took $duration ms")
        Log.e("Upload Failure", t.message.toString())
        Toast.makeText(context, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
    }
}
