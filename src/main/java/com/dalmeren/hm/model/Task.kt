package com.dalmeren.hm.model

import com.google.gson.annotations.SerializedName

/**
 * The task a conversation entry belongs to; sent as {"id": taskId} like Tasks.
 */
data class Task(
    @SerializedName("id") val taskId: Int
)
