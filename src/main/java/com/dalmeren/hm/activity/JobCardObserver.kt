/*
 * Hands the job-card list it receives to checkMachineMakeForProject, then detaches itself so later
 * updates are ignored.
 */
package com.dalmeren.hm.activity

import androidx.lifecycle.Observer
import com.dalmeren.hm.model.JobCardDataItem

class JobCardObserver(private val activity: TaskConversationActivity) : Observer<List<JobCardDataItem>> {

    override fun onChanged(jobCards: List<JobCardDataItem>) {
        activity.checkMachineMakeForProject(jobCards)
        jobCardListViewModel.jobCards.removeObserver(this)
    }
}
