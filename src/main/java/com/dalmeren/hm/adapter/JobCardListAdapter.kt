/*
 * Shows job cards in a RecyclerView, narrowed by a case-insensitive prefix search over one chosen
 * field or all four, and lets any role other than "User" mark a job complete. updateData flattens
 * server items into jobDataList, and filter derives filteredList from it using the current query
 * and searchType. DiffUtil compares the old and new lists to notify the adapter of changes.
 * Assigning query or calling setSearchType re-runs the filter. Completion goes through a
 * confirmation dialog and an asynchronous Retrofit call, and results, errors and empty searches
 * are reported with Toasts on the given context.
 */
package com.dalmeren.hm.adapter

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.dalmeren.hm.ApiService
import com.dalmeren.hm.R
import com.dalmeren.hm.RetrofitClient
import com.dalmeren.hm.model.AllProjectX
import com.dalmeren.hm.model.CompleteJobcardResponse
import com.dalmeren.hm.model.JobCardDataItem
import java.util.ArrayList
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * itemClickListener receives the tapped job's projectName, id and jobType, in that order.
 */
class JobCardListAdapter(
    private val context: Context,
    private val apiService: ApiService,
    private val currentUserId: Int,
    private var searchType: Int,
    private val itemClickListener: (String, String, String) -> Unit
) : RecyclerView.Adapter<JobCardListAdapter.ViewHolder>() {

    private var lastClickedItemId: String? = null
    /**
     * Holds every project from the latest updateData, while filteredList holds only the rows on
     * screen, and adapter positions index into filteredList.
     */
    private var jobDataList: List<AllProjectX> = listOf()
    private var filteredList: List<AllProjectX> = listOf()

    // Access SharedPreferences
    private val sharedPref: SharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)

    // Retrieve the current user role
    private val currentUserRole = sharedPref.getString("currentUserRole", "")

    /**
     * The custom setter runs on every assignment, even of an unchanged value, so each assignment
     * refilters and dispatches diff updates.
     */
    var query: String = ""
        set(value) {
            field = value
            filter(value)
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.jobcard_list, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val job = filteredList[position]
        holder.bind(job)
    }

    override fun getItemCount(): Int {
        return filteredList.size
    }

    fun updateData(newData: List<JobCardDataItem>) {
        // Each data item contributes its whole listAllProject, so two items with 3 and 2 projects
        // give 5 rows; the current query is then reapplied so new data stays filtered.
        jobDataList = newData.flatMap { it.listAllProject }
        filter(query)
    }

    fun setSearchType(newSearchType: Int) {
        searchType = newSearchType
        // Assigning through the property setter re-runs filter with an empty query, so the full
        // list shows under the new search type.
        query = "" // Reset query to empty when changing search type
    }


    fun filter(query: String) {
        // Takes a snapshot of what is on screen before filteredList is replaced, so DiffUtil can
        // compare the old rows against the new ones.
        val oldList = ArrayList(filteredList)
        val newList = if (query.isEmpty()) {
            jobDataList
        } else {
            // Locale.ROOT keeps lowercasing independent of the device language, and matching is by
            // prefix, so "Ab" matches "abc" but not "cab".
            val lowerCaseQuery = query.lowercase(Locale.ROOT)
            Log.d("Filter", "Filtering with query: $lowerCaseQuery")

            val filtered = jobDataList.filter { job ->
                when (searchType) {
                    1 -> job.projectName.lowercase(Locale.ROOT).startsWith(lowerCaseQuery)
                    2 -> job.customerName.lowercase(Locale.ROOT).startsWith(lowerCaseQuery)
                    3 -> job.jobDescription.lowercase(Locale.ROOT).startsWith(lowerCaseQuery)
                    4 -> job.openDate.lowercase(Locale.ROOT).startsWith(lowerCaseQuery)
                    else -> {
                        job.projectName.lowercase(Locale.ROOT).startsWith(lowerCaseQuery) ||
                                job.customerName.lowercase(Locale.ROOT).startsWith(lowerCaseQuery) ||
                                job.jobDescription.lowercase(Locale.ROOT).startsWith(lowerCaseQuery) ||
                                job.openDate.lowercase(Locale.ROOT).startsWith(lowerCaseQuery)
                    }
                }
            }

            // Only a non-empty query can raise this toast, because an empty query shows
            // jobDataList unchanged.
            if (filtered.isEmpty()) {
                Toast.makeText(context, "No Data Found", Toast.LENGTH_SHORT).show()
            }

            filtered
        }
        filteredList = newList

        // Row-level inserts, removes and changes are dispatched, so unchanged rows keep their
        // views instead of the whole list being rebound.
        val diffResult = DiffUtil.calculateDiff(JobCardDiffCallback(oldList, filteredList))
        diffResult.dispatchUpdatesTo(this)
    }

    private fun showCompleteConfirmationDialog(id: String) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Confirm Completion")
        builder.setMessage("Are you sure you want to complete this task?")

        // Only "Yes" sends the completion request, and "No" just closes the dialog.
        builder.setPositiveButton("Yes") { dialog, _ ->
            // User clicked "Yes"
            sendTaskStatusComplete(id)
            dialog.dismiss()
        }

        builder.setNegativeButton("No") { dialog, _ ->
            // User clicked "No"
            dialog.dismiss()
        }

        val dialog = builder.create()
        dialog.show()
    }

    private fun sendTaskStatusComplete(projectId: String) {
        // The user id is sent as a string with the project id, and enqueue runs the request off
        // the main thread, with Retrofit delivering the callbacks on the main thread on Android,
        // so the Toasts can be shown there.
        val completedTasksCall = RetrofitClient.getInstance().getCompletedTasks(
            currentUserId.toString(),
            projectId
        )

        completedTasksCall.enqueue(object : Callback<CompleteJobcardResponse> {
            override fun onResponse(call: Call<CompleteJobcardResponse>, response: Response<CompleteJobcardResponse>) {
                // Three outcomes are told apart: a 2xx reply with a body, a 2xx reply with no
                // body, and a non-2xx reply, which shows the HTTP status message; network or
                // conversion errors arrive in onFailure.
                if (response.isSuccessful) {
                    val responseBody = response.body()
                    if (responseBody != null) {
                        handleCompleteJobcardResponse(responseBody)
                    } else {
                        handleNoResponse()
                    }
                } else {
                    handleApiError(response.message())
                }
            }

            override fun onFailure(call: Call<CompleteJobcardResponse>, t: Throwable) {
                handleApiFailure(t)
            }
        })
    }

    private fun handleCompleteJobcardResponse(response: CompleteJobcardResponse) {
        val resultText = response.result_text
        // Show success message
        Toast.makeText(context, resultText.toString(), Toast.LENGTH_SHORT).show()
    }

    private fun handleNoResponse() {
        Toast.makeText(context, "No response from server", Toast.LENGTH_SHORT).show()
    }

    private fun handleApiError(errorMessage: String) {
        Toast.makeText(context, "API Error: $errorMessage", Toast.LENGTH_SHORT).show()
    }

    private fun handleApiFailure(throwable: Throwable) {
        Toast.makeText(context, "API Call Failed: ${throwable.message}", Toast.LENGTH_SHORT).show()
    }

    /**
     * An inner class, so bind can read the adapter's role, click listener and dialog method.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val jobCardNumberText: TextView = itemView.findViewById(R.id.jobCardNumberText)
        private val customerNameText: TextView = itemView.findViewById(R.id.customerNameText)
        private val descriptionText: TextView = itemView.findViewById(R.id.descriptionText)
        private val dateText: TextView = itemView.findViewById(R.id.dateText)
        private val completeButtonAdmin: FrameLayout = itemView.findViewById(R.id.admin_complete_info_button)
        private val completeButtonUser: FrameLayout = itemView.findViewById(R.id.completeFrame)
        private val notificationBellImage: ImageView = itemView.findViewById(R.id.notificationBellImage)
        private val jobCard: LinearLayout = itemView.findViewById(R.id.jobCard)


        fun bind(job: AllProjectX) {
            jobCardNumberText.text = ": ${job.projectName}"
            customerNameText.text = ": ${job.customerName}"
            descriptionText.text = ": ${job.jobDescription}"
            dateText.text = ": ${job.openDate}"

            // The colour is set on every bind, so a recycled row never keeps the previous job's
            // colour: "PMA" gives pma, "MONTHLY" gives primary, and anything else gives
            // background.
            val backgroundColor = when (job.jobType) {
                "PMA" -> ContextCompat.getColor(itemView.context, R.color.pma)
                "MONTHLY" -> ContextCompat.getColor(itemView.context, R.color.primary)
                else -> ContextCompat.getColor(itemView.context, R.color.background)
            }
            itemView.setBackgroundColor(backgroundColor)

            // Show/hide the complete button based on the user role
              if (currentUserRole != "User") {
                    // Any role other than exactly "User" sees the toggle, including the empty
                    // default when no role is stored.
                    completeButtonAdmin.visibility = View.VISIBLE
                } else {
                    completeButtonAdmin.visibility = View.GONE
                }
             // Both branches set visibility, so a recycled view cannot keep the bell from the
             // previous job.
             if(job.notificationVisible) {
                 notificationBellImage.visibility = View.VISIBLE
             } else {
                 notificationBellImage.visibility = View.GONE
             }

            // A recycled holder starts hidden, as the previous row may have revealed its button.
            completeButtonUser.visibility = View.GONE
            // Toggle the visibility of the completeButtonUser when completeButtonAdmin is clicked
            completeButtonAdmin.setOnClickListener {
                // The admin button only reveals or hides the complete button, and the request
                // itself needs that second tap plus the dialog.
                if (completeButtonUser.visibility == View.VISIBLE) {
                    completeButtonUser.visibility = View.GONE
                } else {
                    completeButtonUser.visibility = View.VISIBLE
                }
            }

            // Set a click listener on the complete button
            completeButtonUser.setOnClickListener {
                // Captures the id of the job bound at this time, so the dialog completes this
                // row's job.
                showCompleteConfirmationDialog(job.id)


            }
            jobCard.setOnClickListener {
                itemClickListener(job.projectName, job.id, job.jobType)
                lastClickedItemId = job.id
                // Rebinding this row resets completeButtonUser to hidden.
                notifyItemChanged(adapterPosition)
            }
        }
    }

}
