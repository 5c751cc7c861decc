package com.dalmeren.hm.activity

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.dalmeren.hm.model.TaskStatusResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TaskStatusCallback(private val activity: EodActivity) : Callback<TaskStatusResponse> {

    override fun onResponse(call: Call<TaskStatusResponse>, response: Response<TaskStatusResponse>) {
        if (response.isSuccessful) {
            val responseBody = response.body()
            // A result_code of 0 counts as success: show the server text, return RESULT_OK with a
            // result_message extra, and close. Other codes or an empty body leave the screen open.
            if (responseBody != null && responseBody.result_code == 0) {
                Toast.makeText(activity, responseBody.result_text, Toast.LENGTH_LONG).show()
                val resultIntent = Intent().apply {
                    putExtra("result_message", "eod completed")
                }
                activity.setResult(Activity.RESULT_OK, resultIntent)
                activity.finish()
            } else {
                Toast.makeText(activity.applicationContext, "EOD completed successfully", Toast.LENGTH_LONG).show()
            }
        } else {
            // Non-2xx responses are only logged and show no toast.
            Log.e("API Error", response.errorBody()?.string() ?: "")
        }
    }

    override fun onFailure(call: Call<TaskStatusResponse>, t: Throwable) {
        Log.e("API Failure", t.message ?: "")
        Toast.makeText(activity.applicationContext, "Error: ${t.message}", Toast.LENGTH_LONG).show()
    }
}
