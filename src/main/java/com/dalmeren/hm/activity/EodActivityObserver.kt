/*
 * Forwards each observed value, cast to String, to EodActivity.onObservedLocation together with
 * the location, user, project, task and time values fixed at construction. A null or non-String
 * value makes the cast throw.
 */
package com.dalmeren.hm.activity

import androidx.lifecycle.Observer

class EodActivityObserver(
    private val activity: EodActivity,
    private val latitude: Double,
    private val longitude: Double,
    private val currentUserId: Int,
    private val projectId: String,
    private val activityTaskId: String,
    private val formattedCurrentTime: String,
    private val formattedEndDate: String
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        EodActivity.onObservedLocation(activity,latitude,longitude,currentUserId,projectId,activityTaskId,formattedCurrentTime,formattedEndDate,value as String)
    }
}
