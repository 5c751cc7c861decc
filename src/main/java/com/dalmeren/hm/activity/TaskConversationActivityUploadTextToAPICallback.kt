/*
 * Handles the reply to a text post. result_code 0 in a successful response clears the shared
 * message input; any other code toasts and logs the server's result_text. An HTTP error or a
 * network failure toasts and logs too, and the shared progressBar is hidden in every case.
 */
package com.dalmeren.hm.activity

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Toast

import com.dalmeren.hm.model.Message
import com.dalmeren.hm.model.TaskConversationResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TaskConversationActivityUploadTextToAPICallback(
    private val currentUserId: Int,
    private val text: String,
    private val context: Context
) : Callback<TaskConversationResponse> {

    override fun onResponse(call: Call<TaskConversationResponse>, response: Response<TaskConversationResponse>) {
        progressBar.visibility = View.GONE
        if (response.isSuccessful) {
            val responseBody = response.body()
            // The code sits in the body, so an HTTP success can still be a rejection; a null body
            // counts as one.
            if (responseBody?.result_code == 0) {
                // Successfully uploaded the text message
                val message = Message(text, currentUserId,System.currentTimeMillis())
               messageInputEditText.setText("")
                Log.d("Response", "$responseBody")
            } else {
                Toast.makeText(context, "Failed to upload text: ${responseBody?.result_text}", Toast.LENGTH_SHORT).show()
                Log.e("Error Response", "Failed to upload text: ${responseBody?.result_text}")
            }
        } else {
            Toast.makeText(context, "Failed to upload text", Toast.LENGTH_SHORT).show()
            val errorBody = response.errorBody()
            Log.e("Error Response", "Failed to upload text: ${errorBody?.string()}")
        }
    }

    override fun onFailure(call: Call<TaskConversationResponse>, t: Throwable) {
        progressBar.visibility = View.GONE
        Toast.makeText(context, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
        Log.e("API Call", "Failed: ${t.message}", t)
    }
}
