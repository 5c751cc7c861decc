package com.dalmeren.hm.utils

import android.content.SharedPreferences

/**
 * The start time (epoch ms) of each task's running activity, kept in preferences under the task id
 * so the elapsed time survives the screen's restarts. 0 means none is running.
 */
class DataHelper(private val preferences: SharedPreferences) {

    fun startTime(taskId: String): Long = preferences.getLong(taskId, 0L)

    fun setStartTime(taskId: String, time: Long) = preferences.edit().putLong(taskId, time).apply()

    fun clearStartTime(taskId: String) = preferences.edit().remove(taskId).apply()
}
