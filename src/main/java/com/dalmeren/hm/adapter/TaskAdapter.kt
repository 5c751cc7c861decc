/*
 * Shows a list of tasks where each row expands into one sub-view per activity, with a status
 * label, the activity's details and a notification bell. setData stores the full task list and the
 * user context (id, role, job type); filterByActivityCode builds a filtered copy, and only that
 * copy is what RecyclerView reads through getItemCount and onBindViewHolder. Binding an activity
 * with the bell visible also sends a notification-status request to the server through
 * RetrofitClient. Tapping an activity checks whether the current user may open it and, if so,
 * starts TaskConversationActivity with the task and activity fields as Intent extras.
 */
package com.dalmeren.hm.adapter

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dalmeren.hm.R
import com.dalmeren.hm.RetrofitClient
import com.dalmeren.hm.activity.TaskConversationActivity
import com.dalmeren.hm.model.AllActivity
import com.dalmeren.hm.model.ApiResponseNotification
import com.dalmeren.hm.model.TaskDetailsItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Adapter over TaskDetailsItem rows; setData must be called before anything is shown, because
 * filteredTasks starts empty and getItemCount reads its size.
 */
class TaskAdapter(private val context: Context) : RecyclerView.Adapter<TaskAdapter.TaskViewHolder>() {

    /**
     * Full, unfiltered list from the last setData call; filterByActivityCode always rebuilds from
     * this list, so narrowing the query twice never compounds.
     */
    private var tasks: List<TaskDetailsItem> = emptyList()
    /**
     * The list actually displayed; setData resets it to a copy of tasks, and filterByActivityCode
     * clears and refills it.
     */
    private var filteredTasks: MutableList<TaskDetailsItem> = mutableListOf()
    /**
     * Compared against each task taker's userId after toInt(), so taker ids must be numeric
     * strings or the bind and click code throws NumberFormatException.
     */
    private var currentUserId: Int = 0
    private var currentUserRole: String? = ""
    private var jobId: String = ""
    private var jobType: String = ""
    /**
     * Handle of the last filter coroutine, kept so a new query can cancel one that has not
     * finished.
     */
    private var debounceJob: Job? = null

    companion object {
        private const val DEBOUNCE_PERIOD = 300L
    }

    /**
     * Replaces all data and user context, and resets the view to the unfiltered list, so a search
     * query typed earlier is not reapplied.
     */
    fun setData(tasks: List<TaskDetailsItem>, currentUserId: Int, jobId :String, jobType :String,currentUserRole : String?) {
        this.tasks = tasks
        this.currentUserId = currentUserId
        this.jobId = jobId
        this.jobType = jobType
        this.currentUserRole = currentUserRole
        filteredTasks = tasks.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Sends userId, projectId and taskId as a map body through enqueue, so the call runs
     * asynchronously and the callbacks arrive on the main thread where showing a Toast is allowed.
     */
    private fun updateNotificationStatus(userId: String, projectId: String, taskId: String) {
        val requestBody = mapOf(
            "userId" to userId,
            "projectId" to projectId,
            "taskId" to taskId
        )

        val apiService = RetrofitClient.getInstance()
        val call = apiService.updateNotificationStatus(requestBody)

        call.enqueue(object : Callback<ApiResponseNotification> {
            override fun onResponse(
                call: Call<ApiResponseNotification>,
                response: Response<ApiResponseNotification>
            ) {
                // On an HTTP success the body is read but nothing else is done; a non-2xx reply
                // shows its status code, such as "Error: 500".
                if (response.isSuccessful) {
                    val notification = response.body()
                } else {
                    Toast.makeText(context, "Error: ${response.code()}", Toast.LENGTH_LONG).show()
                }
            }

            // Runs on transport failures such as no connection, not on HTTP error codes.
            override fun onFailure(call: Call<ApiResponseNotification>, t: Throwable) {
                Toast.makeText(context, "Failed: ${t.message}", Toast.LENGTH_LONG).show()
            }
        })
    }


    /**
     * The row layout is job_activity_list, and bind inflates the same layout again for each
     * activity, so it must hold both the card_color_job container and the per-activity view ids.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.job_activity_list, parent, false)
        return TaskViewHolder(view)
    }

    override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
        // Position indexes the filtered list, which is the list the RecyclerView counts.
        val filteredTask = filteredTasks[position]
        holder.bind(filteredTask)
    }

    override fun getItemCount(): Int {
        return filteredTasks.size // Use filteredTasks size
    }

    inner class TaskViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Container that receives one inflated sub-view per activity of the bound task.
         */
        private val jobContainer: LinearLayout = itemView.findViewById(R.id.card_color_job)

        fun bind(task: TaskDetailsItem) {
            val activities = task.listAllActivity
            // Holders are recycled, so the sub-views of the task previously bound here must be
            // cleared first, or they would pile up under the new ones.
            jobContainer.removeAllViews()

            // Loop over all activities in the task
            for (activity in activities) {
                val activityView = LayoutInflater.from(itemView.context)
                    .inflate(R.layout.job_activity_list, jobContainer, false)

                // The current user's own taker entry, or null when the user is not among this
                // activity's takers.
                val userTask = activity.listTaskTaker.find {
                    it.userId.toInt() == currentUserId
                }

                // Set status bar color and status text
                val statusBar = activityView.findViewById<LinearLayout>(R.id.status_bar_color)
                val status = activityView.findViewById<TextView>(R.id.status)


                // A taker's label comes from lastStatus; "4" and "5" get the green tint and the
                // rest get primary. A code with no branch, such as "6", sets neither tint nor
                // text, so the status views keep what the layout inflated with.
                if (userTask != null) {
                    // Status of the current user's own assignment
                    when (userTask.lastStatus) {
                        "" -> {
                            // Assigned
                            statusBar.backgroundTintList = ColorStateList.valueOf(
                                ContextCompat.getColor(itemView.context, R.color.primary)
                            )
                            status.text = "Assigned"
                        }

                        "0" -> {
                            // Started
                            statusBar.backgroundTintList = ColorStateList.valueOf(
                                ContextCompat.getColor(itemView.context, R.color.primary)
                            )
                            status.text = "Started"
                        }

                        "1" -> {
                            // Hold
                            statusBar.backgroundTintList = ColorStateList.valueOf(
                                ContextCompat.getColor(itemView.context, R.color.primary)
                            )
                            status.text = "Hold"
                        }

                        "2" -> {
                            // Resumed
                            statusBar.backgroundTintList = ColorStateList.valueOf(
                                ContextCompat.getColor(itemView.context, R.color.primary)
                            )
                            status.text = "Resumed"
                        }

                        "3" -> {
                            // Paused
                            statusBar.backgroundTintList = ColorStateList.valueOf(
                                ContextCompat.getColor(itemView.context, R.color.primary)
                            )
                            status.text = "Paused"
                        }

                        "4" -> {
                            // Restarted
                            statusBar.backgroundTintList = ColorStateList.valueOf(
                                ContextCompat.getColor(itemView.context, R.color.green)
                            )
                            status.text = "Restarted"
                        }

                        "5" -> {
                            // Completed
                            statusBar.backgroundTintList = ColorStateList.valueOf(
                                ContextCompat.getColor(itemView.context, R.color.green)
                            )
                            status.text = "Completed"
                        }

                        "7" -> {
                            // Started (again)
                            statusBar.backgroundTintList = ColorStateList.valueOf(
                                ContextCompat.getColor(itemView.context, R.color.primary)
                            )
                            status.text = "Started"
                        }

                        "8" -> {
                            // Assigned
                            if (activity.taskStatus != "draft") {
                                // For code "8" the label depends on the activity's taskStatus:
                                // "UnAssigned" when it is "draft", otherwise "Assigned"; both use
                                // the primary tint.
                                statusBar.backgroundTintList = ColorStateList.valueOf(
                                    ContextCompat.getColor(itemView.context, R.color.primary)
                                )
                                status.text = "Assigned"
                            } else {
                                statusBar.backgroundTintList = ColorStateList.valueOf(
                                    ContextCompat.getColor(itemView.context, R.color.primary)
                                )
                                status.text = "UnAssigned"
                            }
                        }

                        "9" -> {
                            // Started (again variant)
                            statusBar.backgroundTintList = ColorStateList.valueOf(
                                ContextCompat.getColor(itemView.context, R.color.primary)
                            )
                            status.text = "Started"
                        }
                    }
                } else {
                    // A user who is not a taker sees "UnAssigned" for drafts and otherwise the raw
                    // taskStatus string as the label.
                    if (activity.taskStatus == "draft") {
                        statusBar.backgroundTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(itemView.context, R.color.primary)
                        )
                        status.text = "UnAssigned"
                    } else {
                        statusBar.backgroundTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(itemView.context, R.color.primary)
                        )
                        status.text = activity.taskStatus
                    }
                }

                // Each detail value is written with a leading ": ".
                activityView.findViewById<TextView>(R.id.taskNameText).text = ": ${activity.taskName}"
                activityView.findViewById<TextView>(R.id.taskGiverText).text = ": ${activity.taskGiverName}"
                if (activity.listTaskTaker.isNotEmpty()) {
                    // Takers' names are joined in list order, so takers named x and y give ": x,
                    // y".
                    val usernames = activity.listTaskTaker.map { it.userName }.joinToString(", ")
                    activityView.findViewById<TextView>(R.id.taskTakerText).text = ": $usernames"
                } else {
                    activityView.findViewById<TextView>(R.id.taskTakerText).text = ": No Task Taker"
                }
                activityView.findViewById<TextView>(R.id.estimateTimeText).text = ": ${activity.estimatedTravelHours}"
                activityView.findViewById<TextView>(R.id.activityCodeText).text = ": ${activity.taskActivity}"

                 val bellView = activityView.findViewById<FrameLayout>(R.id.notification_bell)
                // Snapshot of the takers used by the bell check below.
                val listTaskTaker = activity.listTaskTaker ?: emptyList()


            // The bell shows only on admin-assigned activities, for a "User" role, when the
            // current user is a taker with isClick == 0 and status "Assigned". The request runs
            // each time the row is bound while these conditions hold.
            if (activity.assignType == "admin") {
                if (currentUserRole == "User") {
                    val isCurrentUserClick = listTaskTaker.any { taskTaker ->
                        taskTaker.userId.toInt() == currentUserId &&
                                taskTaker.isClick == 0  && taskTaker.status == "Assigned"
                    }

                    // True only when this user's own entry matches all three conditions; a
                    // matching entry belonging to another taker does not count.
                    if (isCurrentUserClick) {
                        bellView.visibility = View.VISIBLE
                        // The projectId is sent as a string, and the activity's taskId identifies
                        // the activity.
                        updateNotificationStatus(currentUserId.toString(),task.projectId.toString(), activity.taskId)
                    } else {
                        bellView.visibility = View.GONE
                    }
                } else {
                    // any role other than User -> hide bell
                    bellView.visibility = View.GONE
                }
            } else {
                // not assigned by admin -> hide bell
                bellView.visibility = View.GONE
            }


                // Access is checked when the tap happens, using the captured activity and task
                // plus the adapter's current user id and role.
                activityView.setOnClickListener {
                    val listTaskTakers = activity.listTaskTaker ?: emptyList()

                    // Matches by numeric user id, the same comparison used for userTask during
                    // binding.
                    val alreadyAssigned = listTaskTakers.any { it.userId.toInt() == currentUserId }

                    var isDraftGroupAdmin = false

                    if (currentUserRole == "Group Admin" && activity.taskStatus == "draft") {
                        isDraftGroupAdmin = true
                    }

                    val isDraft = activity.taskStatus == "draft"

                    // Only blocks when all four hold. For example, user 12 on a non-draft activity
                    // with takers 5 and 7 and giver 3 gets the Toast; if the giver were 12, or the
                    // status were "draft", the conversation would open.
                    if (!alreadyAssigned && !isDraftGroupAdmin && !isDraft && activity.taskGiverId.toInt() != currentUserId) {
                        // Not assigned, not a Group Admin on a draft, not a draft, not the creator
                        Toast.makeText(context, "You are not assigned to this task", Toast.LENGTH_LONG).show()
                        return@setOnClickListener  // stop here
                    }

                    // Passed the validation
                    handleItemClick(activity, task)
                }

                // Attached only after its text, tint, bell and click listener are all set.
                jobContainer.addView(activityView)
            }
        }
    }

    /**
     * Collects the values the conversation screen needs and starts it from the adapter's context.
     */
    private fun handleItemClick(activity: AllActivity, task: TaskDetailsItem) {
        val taskTakerIds = activity.listTaskTaker.map { it.userId }
        val currentUserTaskTaker = activity.listTaskTaker.find { it.userId.toInt() == currentUserId }


        // The user's own taker status wins; when the user is not a taker, such as the giver, the
        // activity-level taskStatus is sent instead.
        val statusToSend = currentUserTaskTaker?.status ?: activity.taskStatus

        // Empty string when the activity has no takers, so the extra is never null.
        val firstTaskTakerId = taskTakerIds.firstOrNull() ?: ""


        // Both last-run fields fall back to empty strings for users who are not takers.
        val lastStatusToSend = currentUserTaskTaker?.lastStatus ?: ""
        val lastEndTimeToSend = currentUserTaskTaker?.lastEndTime ?: ""


        val intent = Intent(context, TaskConversationActivity::class.java).apply {
            putExtra("projectId", task.projectId)
            putExtra("taskGiverName", activity.taskGiverName)
            putExtra("taskGiverId", activity.taskGiverId)
            putExtra("jobCardNo", task.jobCardNumber)
            // Also the first taker's id or "", the same value as firstTaskTakerId.
            putExtra("taskTakerId", activity.listTaskTaker.getOrNull(0)?.userId ?: "")
            putExtra("activityTaskId", activity.taskId)
            putExtra("activityCode", activity.taskActivity)
            putExtra("firstTaskTakerId", firstTaskTakerId)
            putExtra("activityStatus", statusToSend)
            // Comes from the last setData call, not from the task.
            putExtra("jobType", jobType)
            putExtra("estimatedHrs", activity.estimatedTravelHours)
            putExtra("taskName", activity.taskName)
            putExtra("lastStatus", lastStatusToSend)
            putExtra("lastEndTime", lastEndTimeToSend)
        }
        context.startActivity(intent)
    }

    /**
     * Case-insensitive substring match on taskActivity. A task is kept only if at least one
     * activity matches, and it keeps only those activities; for example "pnt" keeps an activity
     * coded "PNT-01".
     */
    fun filterByActivityCode(query: String) {
        // Cancels the previous filter coroutine if it has not run yet, so an earlier query cannot
        // overwrite the list after a later one.
        debounceJob?.cancel()
        // Runs on the main dispatcher, so changing filteredTasks and notifying the RecyclerView
        // both happen on the UI thread that reads them.
        debounceJob = CoroutineScope(Dispatchers.Main).launch {
            filteredTasks.clear()

            if (query.isEmpty()) {
                // An empty query restores every task with all of its activities.
                filteredTasks.addAll(tasks)
            } else {
                val lowerCaseQuery = query.lowercase()
                tasks.forEach { task ->
                    val filteredActivities = task.listAllActivity.filter { activity ->
                        activity.taskActivity.lowercase().contains(lowerCaseQuery)
                    }
                    if (filteredActivities.isNotEmpty()) {
                        // copy builds a new TaskDetailsItem with the shortened activity list, so
                        // the items in tasks stay complete for the next query.
                        val filteredTask = task.copy(listAllActivity = filteredActivities.toList())
                        filteredTasks.add(filteredTask)
                    }
                }
            }
            // Signals a full refresh, since rows may be added, removed or have fewer activities.
            notifyDataSetChanged()
        }
    }
}
