/*
 * Callback that takes a success flag and does nothing when it is false. On true, it shows a toast
 * if the activity reports isEmpty or isCheck. Otherwise it fetches job cards for the user and
 * attaches a one-shot JobCardObserver.
 */
package com.dalmeren.hm.activity

import android.widget.Toast

class JobCardChecklistHandler(
    private val activity: TaskConversationActivity,
    private val currentUserId: Int
) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        if (success) {
            if (activity.isEmpty) {
                Toast.makeText(activity, "CheckList Not Available", Toast.LENGTH_SHORT).show()
            } else if (!activity.isCheck()) {
                jobCardListViewModel.fetchJobCards(currentUserId)
                val jobCardObserver = JobCardObserver(activity)
                // Passing the activity as the owner ties this observer to the activity's
                // lifecycle.
                jobCardListViewModel.jobCards.observe(activity, jobCardObserver)
            } else {
                Toast.makeText(activity, "Checklist already sent", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
