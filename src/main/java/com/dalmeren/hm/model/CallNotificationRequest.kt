/*
 * Call notification payload; Gson maps each field to the JSON key given in its @SerializedName.
 */
package com.dalmeren.hm.model

import com.google.gson.annotations.SerializedName

data class CallNotificationRequest(
    @SerializedName("fromId") val fromId: String,
    @SerializedName("to") val to: List<TargetUser>
)
