/*
 * Fetches a job's tasks for a user through Retrofit and publishes the chosen task, the user's last
 * status, a last end-of-day date and a loading flag as LiveData. All three fetch methods issue the
 * same getTasks call and differ only in which task they pick and what they copy from the matching
 * task taker. The first takes the first task and its status; the second takes the task containing
 * a given activity ID, with status and EOD date; the third takes that task but writes the last end
 * time into lastStatus. Every failure goes to onFetchFailed, which shows a Toast through the
 * Context given to the constructor. Overlapping calls share the same LiveData, so whichever
 * response arrives last wins.
 */
package com.dalmeren.hm.viewmodel

import android.content.Context
import android.widget.Toast

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.dalmeren.hm.RetrofitClient
import com.dalmeren.hm.model.TaskDetailsItem

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TaskDetailsViewModel(private val context: Context) : ViewModel() {

    private val _taskDetails = MutableLiveData<TaskDetailsItem?>()
    val taskDetails: LiveData<TaskDetailsItem?> get() = _taskDetails

    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> get() = _isLoading

    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?> get() = _errorMessage

    private val _lastStatus = MutableLiveData<String?>()
    val lastStatus: LiveData<String?> get() = _lastStatus

    private val _lastEodDate = MutableLiveData<String?>()
    val lastEodDate: LiveData<String?> get() = _lastEodDate

    fun fetchTasks(userId: String, jobId: String) {
        // Loading is raised before the call is enqueued, and both callbacks lower it first thing
        // on every path.
        _isLoading.value = true

        val apiService = RetrofitClient.instance

        apiService.getTasks(userId, jobId).enqueue(object : Callback<List<TaskDetailsItem>> {
            override fun onResponse(call: Call<List<TaskDetailsItem>>, response: Response<List<TaskDetailsItem>>) {
                _isLoading.value = false
                // A successful status with a null body is treated the same as an HTTP error.
                if (response.isSuccessful && response.body() != null) {
                    val tasks = response.body()!!
                    // An empty list publishes nothing and shows no Toast, so earlier task details
                    // and status stay visible.
                    if (tasks.isNotEmpty()) {
                        val firstItem = tasks[0] // Get the first task from the list
                        _taskDetails.value = firstItem // Set task details to the first task
                        // Set the last status reported by this user
                        for (listActivity in firstItem.listAllActivity) {
                            for (taskTaker in listActivity.listTaskTaker) {
                                // The loop does not stop at the first match, so if the user
                                // appears under activities A and B, B's status is the one left.
                                // With no match, lastStatus keeps its old value.
                                if (taskTaker.userId == userId) {
                                    _lastStatus.value = taskTaker.lastStatus // Set last status for the user
                                }
                            }
                        }
                    }
                } else {
                    onFetchFailed("Failed to fetch tasks.")
                }
            }

            override fun onFailure(call: Call<List<TaskDetailsItem>>, t: Throwable) {
                _isLoading.value = false
                onFetchFailed(t.message ?: "An error occurred")
            }
        })
    }

    fun fetchTasksForConversation(userId: String, jobId: String, currentTaskId: String) {
        _isLoading.value = true
        val apiService = RetrofitClient.instance
        apiService.getTasks(userId, jobId).enqueue(object : Callback<List<TaskDetailsItem>> {
            override fun onResponse(call: Call<List<TaskDetailsItem>>, response: Response<List<TaskDetailsItem>>) {
                _isLoading.value = false
                if (response.isSuccessful && response.body() != null) {
                    val tasks = response.body()!!
                    // Find the task that matches the currentTaskId
                    val currentTask = tasks.find { it.listAllActivity.any { activity -> activity.taskId == currentTaskId } }
                    if (currentTask != null) {
                        _taskDetails.value = currentTask // Set the found task details
                        // Set the last status and last EOD date
                        for (listActivity in currentTask.listAllActivity) {
                            for (taskTaker in listActivity.listTaskTaker) {
                                // Both the user and the activity ID must match. Since the loop
                                // continues, the last such taker sets status and EOD date, and
                                // this method is the only place lastEodDate is written.
                                if (taskTaker.userId == userId && listActivity.taskId == currentTaskId) {
                                    _lastStatus.value = taskTaker.lastStatus
                                    _lastEodDate.value = taskTaker.lastEodDate
                                }
                            }
                        }
                    } else {
                        // A missing task only shows a Toast; taskDetails and the other values keep
                        // their previous contents.
                        onFetchFailed("No task found with the provided Task ID.")
                    }
                } else {
                    onFetchFailed("Failed to fetch tasks.")
                }
            }

            override fun onFailure(call: Call<List<TaskDetailsItem>>, t: Throwable) {
                _isLoading.value = false
                onFetchFailed(t.message ?: "An error occurred")
            }
        })
    }

    fun fetchTasksForEodEndDate(userId: String, jobId: String, currentTaskId: String) {
        _isLoading.value = true
        val apiService = RetrofitClient.instance
        apiService.getTasks(userId, jobId).enqueue(object : Callback<List<TaskDetailsItem>> {
            override fun onResponse(call: Call<List<TaskDetailsItem>>, response: Response<List<TaskDetailsItem>>) {
                _isLoading.value = false
                if (response.isSuccessful && response.body() != null) {
                    val tasks = response.body()!!
                    // Find the task that matches the currentTaskId
                    val currentTask = tasks.find { it.listAllActivity.any { activity -> activity.taskId == currentTaskId } }
                    if (currentTask != null) {
                        _taskDetails.value = currentTask // Set the found task details
                        // Publish the last end time of the first matching task taker
                        for (listActivity in currentTask.listAllActivity) {
                            for (taskTaker in listActivity.listTaskTaker) {
                                if (taskTaker.userId == userId && listActivity.taskId == currentTaskId) {
                                    // The end time is written into the lastStatus stream, so
                                    // anything observing lastStatus receives it from this call.
                                    _lastStatus.value = taskTaker.lastEndTime
                                    // This leaves onResponse at the first matching taker, unlike
                                    // the other two methods. Loading was already lowered above, so
                                    // nothing is skipped.
                                    return
                                }
                            }
                        }
                    } else {
                        onFetchFailed("No task found with the provided Task ID.")
                    }
                } else {
                    onFetchFailed("Failed to fetch tasks.")
                }
            }

            override fun onFailure(call: Call<List<TaskDetailsItem>>, t: Throwable) {
                _isLoading.value = false
                onFetchFailed(t.message ?: "An error occurred")
            }
        })
    }

    /**
     * The Toast runs inside Retrofit callbacks, which Retrofit delivers on the Android main thread
     * by default, as Toast requires. It uses the Context held for the ViewModel's lifetime.
     */
    private fun onFetchFailed(errorMessage: String) {
        // Show the failure to the user
        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
    }
}
