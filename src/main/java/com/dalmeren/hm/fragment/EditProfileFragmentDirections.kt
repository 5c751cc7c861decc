/*
 * Supplies the argument-free NavDirections for action_editProfileFragment2_to_settingFragment2;
 * the private constructor leaves the companion factory as the only entry point.
 */
package com.dalmeren.hm.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.dalmeren.hm.R

class EditProfileFragmentDirections private constructor() {
  companion object {
    fun actionEditProfileFragment2ToSettingFragment2(): NavDirections =
        ActionOnlyNavDirections(R.id.action_editProfileFragment2_to_settingFragment2)
  }
}
