/*
 * Builds the NavDirections for moving from the job card list to the job card activity screen,
 * carrying the card's name, id and type. The companion factory returns a private data class whose
 * arguments getter packs the three strings under the keys that JobCardActivityFragment reads.
 */
package com.dalmeren.hm.fragment

import android.os.Bundle

import androidx.navigation.NavDirections

import com.dalmeren.hm.R

class JobCardListFragmentDirections private constructor() {
  private data class ActionJobCardListFragment2ToJobCardActivityFragment2(
    public val jobCardName: String,
    public val jobCardId: String,
    public val jobCardType: String,
  ) : NavDirections {
    override val actionId: Int get() = R.id.action_jobCardListFragment2_to_jobCardActivityFragment2

    /**
     * Builds a new Bundle on every read; the values come from the data class properties.
     */
    override val arguments: Bundle get() {
      val result = Bundle()
      result.putString("jobCardName", this.jobCardName)
      result.putString("jobCardId", this.jobCardId)
      result.putString("jobCardType", this.jobCardType)
      return result
    }
  }

  companion object {
    fun actionJobCardListFragment2ToJobCardActivityFragment2(
      jobCardName: String,
      jobCardId: String,
      jobCardType: String,
    ): NavDirections = ActionJobCardListFragment2ToJobCardActivityFragment2(jobCardName,
        jobCardId, jobCardType)
  }
}
