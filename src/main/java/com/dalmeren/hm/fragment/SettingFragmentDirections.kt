/*
 * Wraps the settings-to-edit-profile action id in argument-free NavDirections, and the private
 * constructor leaves only the companion factory usable.
 */
package com.dalmeren.hm.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.dalmeren.hm.R

class SettingFragmentDirections private constructor() {
  companion object {
    fun actionSettingFragment2ToEditProfileFragment2(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingFragment2_to_editProfileFragment2)
  }
}
