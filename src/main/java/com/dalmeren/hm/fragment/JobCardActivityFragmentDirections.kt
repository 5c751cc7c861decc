/*
 * Supplies the argument-free NavDirections for
 * action_jobCardActivityFragment2_to_jobCardListFragment2; the companion factory is the only way
 * to obtain it.
 */
package com.dalmeren.hm.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.dalmeren.hm.R

class JobCardActivityFragmentDirections private constructor() {
  companion object {
    fun actionJobCardActivityFragment2ToJobCardListFragment2(): NavDirections =
        ActionOnlyNavDirections(R.id.action_jobCardActivityFragment2_to_jobCardListFragment2)
  }
}
